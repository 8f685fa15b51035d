package org.brametro.bootstrap4.badge;

import java.io.Serializable;

/**
 * Informations sur UNE des composantes du label global d'un count badge
 * 
 * 'labels' est un parse de la chaine "label|label"
 * 
 * @see CountLabels
 */
public class CountItem implements Serializable {
  
  public static final long serialVersionUID = 1L;
  private final int nb;
  private final CountLabels labels;
  private final CountLabels labelsShort;
  
  /**
   * nb is not checked here; only BS4CountBadgeTag.setNb rejects negative values. labelsShort may
   * be null.
   */
  public CountItem(int nb,CountLabels labels,CountLabels labelsShort) {
    if(labels==null) {
      throw new IllegalArgumentException("labels is null");
    }
	this.nb = nb;
	this.labels = labels;
	this.labelsShort = labelsShort;
  }
  
  public int getNb() {
	return nb;
  }
  public CountLabels getLabels() {
	return labels;
  }
  public CountLabels getLabelsShort() {
	return labelsShort;
  }

  @Override
  public String toString() {
    return new StringBuffer("CountItem[").append(nb)
      .append(',').append(labels)
      .append(',').append(labelsShort==null ? "" : labelsShort)
      .append(']').toString();
  }

}
