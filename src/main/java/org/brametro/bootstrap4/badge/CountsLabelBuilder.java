package org.brametro.bootstrap4.badge;

/**
 * Construit le "label final" à partir d'un ensemble d'items
 * et d'éventuels "shared labels". Le label final ne tient
 * pas compte des items à 0, le "label final" peut
 * être vide.
 * 
 * Un label "court" est construit en parallèle, à partir des
 * labels courts des items (ou des labels normaux à défaut).
 * 
 * Formatage:
 * <n> <item1>[, <n> <item2>...] [<shared label>]
 * Par exemple (labels):
 *    12 projets
 *    12 projets, 1 colonne
 *    12 projets, 2 colonnes sélectionnés
 * 
 * Le shared label est au singulier ou au pluriel suivant
 * le total des items.
 */
public class CountsLabelBuilder {

  private final StringBuilder sb = new StringBuilder();
  private final StringBuilder sbShort = new StringBuilder();
  /**
   * Sum of the counts appended so far. It decides the ", " separator and the singular or plural
   * form of the shared label.
   */
  private int total = 0;
  
 
  public CountsLabelBuilder() {
  }
  
  /**
   * Ajoute un label associé à son comptage, si non nul
   */
  public CountsLabelBuilder appendItem(CountItem item) {
    int nb = item.getNb();
    CountLabels labels = item.getLabels();
    CountLabels labelsShort = item.getLabelsShort();
	// Zero counts are skipped entirely, so all-zero input leaves both results empty.
	if(nb==0) {
	  return this;
	}
	// Only non-zero counts add to total, so total > 0 means a previous item was written and a
	// separator is needed.
	if(total>0) {
	  // "n labels déjà fournis
	  sb.append(", ");
      sbShort.append(", ");
    }
	// On écrit le compte et son label
	sb.append(nb).append(' ');
    sb.append(nb==1 ? labels.getLabelOne() : labels.getLabelMany());

    // Label "court", si spécifié
    sbShort.append(nb).append(' ');
    // Without short labels the short text repeats the long wording, so getResultShort can detect
    // that both are equal.
    if(labelsShort==null) {
      sbShort.append(nb==1 ? labels.getLabelOne() : labels.getLabelMany());
    }else {
      sbShort.append(nb==1 ? labelsShort.getLabelOne() : labelsShort.getLabelMany());
    }

    this.total += nb;
	return this;
  }
  
  public CountsLabelBuilder appendShared(CountLabels sharedLabels,CountLabels sharedLabelsShort) {
	// Example: counts 3, 2 and 1 give total 6, so the plural shared label follows: "3 projets, 2
	// nœuds, 1 groupe sélectionnés".
	if(total==0) {
	  // Le tag est global, donc ignoré aussi s'il ne reste plus
	  // d'item de comptage...
	  return this;
	}
	sb.append(' ').append(total==1 ? sharedLabels.getLabelOne() : sharedLabels.getLabelMany());
    // Label "court", si spécifié
    if(sharedLabelsShort==null) {
      sbShort.append(' ').append(total==1 ? sharedLabels.getLabelOne() : sharedLabels.getLabelMany());
    }else {
      sbShort.append(' ').append(total==1 ? sharedLabelsShort.getLabelOne() : sharedLabelsShort.getLabelMany());
    }
	return this;
  }
  
  /**
   * Le label long et riche de toutes les infos fournies
   * à l'instant.
   * Jamais null. Retour vide si aucune info donnée, ou si
   * les items "contributeurs" sont tous à 0.
   */
  public String getResult() {
    return sb.toString();
  }
  
  /**
   * Le label court, qui peut être affiché si l'espace
   * est insuffisant. null s'il est identique au label long.
   */
  public String getResultShort() {
    // Returning null lets generateHTML write a single span instead of two screen-size variants.
    if(sbShort.toString().equals(sb.toString())) {
      return null;
    }
    return sbShort.toString();
  }
}
