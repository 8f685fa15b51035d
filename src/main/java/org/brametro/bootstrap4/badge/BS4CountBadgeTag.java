package org.brametro.bootstrap4.badge;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.HtmlUtils;

/**
 * Affiche un badge du style :
 * "3 projets sélectionnés"
 * 
 * <nea:count nb="" labels="one|many" labelsShort="oneShort|manyShort" badgeStyle="badge-danger" />
 * 
 * Si 'nb' est spécifié à null, zéro sera utilisé (et rien ne sera affiché).
 * 
 * labels (obligatoire) : singulier ou pluriel suivant la valeur de 'nb'
 *   La syntaxe suivante est possible :
 *    - "éléments" (1 seul label, utilisé pour le singulier comme pour le pluriel)
 *    - "élément|éléments" (2 labels, singulier et pluriel)
 *    Le "|" sert de séparateur entre singulier et pluriel.
 * labelsShort (optionnel) : même syntaxe, label affiché sur les petits écrans
 */
public class BS4CountBadgeTag extends TagSupport {

  public static final long serialVersionUID = 1L;

  /**
   * Shared with BS4CountsBadgeTag, which uses the same default style when no badgeStyle attribute
   * is given.
   */
  static final String DEFAULT_BADGE_STYLE = "badge-secondary";
  
  /**
   * Le nombre à afficher
   */
  private Integer nb      = null;
  
  /**
   * La(es) label(s) à afficher
   */
  private String labels      = null;

  /**
   * Un label plus court à afficher sur les petits écrans
   */
  private String labelsShort;
  
  /**
   * Le style bootstrap du badge
   */
  private String badgeStyle = DEFAULT_BADGE_STYLE;
    
  public Integer getNb() {
    return nb;
  }
  /**
   * A null nb is stored as 0, so the badge renders nothing rather than failing; negative counts
   * are rejected.
   */
  public void setNb(Integer nb) throws JspException {
	if(nb==null) {
	  // Champ optionnel: on doit gérer le null
	  this.nb = 0;
	}else {
	  if(nb<0) {
	    throw new JspException("'count' attribute 'nb' cannot be negative : "+nb);
	  }
	  this.nb = nb;
	}
  }
  
  public String getLabels() {
    return labels;
  }
  public void setLabels(String labels) {
    this.labels = labels;
  }
  public String getLabelsShort() {
    return labelsShort;
  }
  public void setLabelsShort(String labelsShort) {
    this.labelsShort = labelsShort;
  }
  public String getBadgeStyle() {
    return badgeStyle;
  }
  public void setBadgeStyle(String badgeStyle) {
    this.badgeStyle = badgeStyle;
  }
  
  /**
   * Shared by the single count tag and the group tag, so both render the same markup from a
   * CountsLabelBuilder.
   */
  public static void generateHTML(TagWriter tw,CountsLabelBuilder builder,String badgeStyle) throws JspException {
    String text = builder.getResult();
    // An empty result means every count was 0, and then no span is written at all.
    if(!text.isEmpty()) {
      String textShort = builder.getResultShort();
	  tw.startTag("span");
	  tw.writeAttribute("class", "badge "+badgeStyle+" ml-auto");
	  // A null short text means it equals the long one, so a single span without responsive
	  // variants is enough.
	  if(textShort==null) {
	    tw.appendValue(HtmlUtils.htmlEscape(text));
	  }else {
	    // Le label long n'est actif que sur les écrans "larges" (lg en BS), le court sur les autres
	    tw.startTag("span");
	    tw.writeAttribute("class", "d-none d-lg-block");
	    tw.appendValue(HtmlUtils.htmlEscape(text));
	    tw.endTag();
	    tw.startTag("span");
	    tw.writeAttribute("class", "d-lg-none");
	    tw.appendValue(HtmlUtils.htmlEscape(textShort));
	    tw.endTag();
	  }
	  tw.endTag();
    }
  }
  
  /**
   * Déclenché lorsque le tag est "fermé"
   */
  public int doEndTag() throws JspException {
	// nb is null here only when the attribute was never set, because setNb turns a null value into
	// 0.
	if(nb==null) {
	  // Le nombre à afficher n'est pas facultatif
	  throw new JspException("'count' attribute 'nb' is mandatory");  
	}
	if(labels==null) {
	  throw new JspException("'count' attribute 'labels' is mandatory");
	}
	CountLabels countLabels = CountLabels.parse(labels);
	// labelsShort is optional: parse returns null for null, and the builder then falls back to the
	// normal labels.
	CountLabels countLabelsShort = CountLabels.parse(labelsShort);
	CountItem item = new CountItem(nb,countLabels,countLabelsShort);

	// Y-a-t-il "en amont" un tag 'countsBadge' englobant ?
	BS4CountsBadgeTag parent = (BS4CountsBadgeTag)findAncestorWithClass(this, BS4CountsBadgeTag.class);
	// Standalone tag: the badge is written immediately, with this tag's own badgeStyle.
	if(parent==null) {
	  // tag "seul", qui génère immédiatement une chaine de caractères
	  CountsLabelBuilder builder = new CountsLabelBuilder();
	  builder.appendItem(item);
	  TagWriter tw = new TagWriter(pageContext);
	  // Inside a countsBadge, this tag writes nothing and its badgeStyle is ignored; the parent's
	  // style applies to the whole badge.
	  generateHTML(tw,builder,badgeStyle);
	}else {
	  // Dans un tag group
	  // L'indicateur est envoyé au parent qui assurera l'affichage (il agrège
	  // les divers indicateurs)
	  parent.addItem(item);
	}
	return EVAL_PAGE;
  }
  
  
}
