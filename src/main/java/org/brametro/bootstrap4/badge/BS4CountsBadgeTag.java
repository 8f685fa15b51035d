package org.brametro.bootstrap4.badge;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * "Agregate" plusieurs badges count dans un seul badge
 * 
 * <nea:countsBadge labels="sélectionné|sélectionnés">
 * 		<nea:count nb="3" labels="projet|projets" labelsShort="proj.|proj." />
 * 		<nea:count nb="2" labels="nœud|nœuds" />
 *      <nea:count nb="1" labels="groupe|groupes" />
 * </nea:countsBadge>
 * 
 * Affichera:
 * - avec espace suffisament large : "3 projets, 2 nœuds, 1 groupe sélectionnés"
 * - sinon, "3 proj., 2 nœuds, 1 groupe sélectionnés"
 */
public class BS4CountsBadgeTag extends BodyTagSupport {

  public static final long serialVersionUID = 1L;
  /**
   * Eventuel libellé commun, écrit à la fin du tag
   * Affiché si au moins un 'count' est affiché
   */
  private String sharedLabels;

  /**
   * Eventuel libellé court commun, écrit à la fin du tag
   * Affiché si au moins un 'count' est affiché
   */
  private String sharedLabelsShort;
  
  /**
   * Style bootstrap du badge lui même
   * Ce 'style' sera utilisé pour tous les 'count' embarqués
   */
  private String badgeStyle;
    
  /**
   * Liste des éléments à afficher dans le badge
   */
  private final List<CountItem> items = new ArrayList<>();
  
  public BS4CountsBadgeTag() {
	super();
    // Same default style as a standalone count tag.
    this.badgeStyle = BS4CountBadgeTag.DEFAULT_BADGE_STYLE;
  }
  
  public String getLabels() {
    return sharedLabels;
  }
  public void setLabels(String labels) {
    this.sharedLabels = labels;
  }
  public String getLabelsShort() {
    return sharedLabelsShort;
  }
  public void setLabelsShort(String labelsShort) {
    this.sharedLabelsShort = labelsShort;
  }
  
  public String getBadgeStyle() {
    return badgeStyle;
  }
  public void setBadgeStyle(String badgeStyle) {
    this.badgeStyle = badgeStyle;
  }

  /**
   * Called by each nested count tag from its doEndTag, so items keep the order in which the count
   * tags appear in the body.
   */
  public void addItem(CountItem item) throws JspException {
    items.add(item);
  }

  @Override
  public int doEndTag() throws JspException {
    CountsLabelBuilder builder = new CountsLabelBuilder();
    for(CountItem item : items) {
      builder.appendItem(item);
    }
    // The shared label is optional; without it the badge holds only the joined counts.
    if(sharedLabels!=null) {
      CountLabels countSharedLabels = CountLabels.parse(sharedLabels);
      CountLabels countSharedLabelsShort = CountLabels.parse(sharedLabelsShort);
      builder.appendShared(countSharedLabels, countSharedLabelsShort);
    }
    TagWriter tw = new TagWriter(pageContext);
    BS4CountBadgeTag.generateHTML(tw,builder,badgeStyle);
    // The list is emptied after rendering so that a reused tag instance does not carry items into
    // its next use.
    items.clear();
    return EVAL_PAGE;
  }
  
  @Override
  public void release() {
    items.clear();
  }
  
}
