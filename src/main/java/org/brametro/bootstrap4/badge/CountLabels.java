package org.brametro.bootstrap4.badge;

import java.io.Serializable;

import javax.servlet.jsp.JspException;

/**
 * Parse un label du style "un projet|beaucoup de projets" ou simplement "éléments",
 * afin de regénérer le label approprié pour un nombre donné
 * A un nombre de 1 correspond le premier label, et pour les "autres" 2, 3, 4, ... on
 * applique le second label.
 * 
 * Enchainement de traitement (manichéen):
 * - 1 seul label, utiliser ce label :
 *    [artiste]
 * - 2 labels, singulier et pluriel :
 *    [un artiste|plusieurs artistes]
 *    [un élément|plusieurs éléments]
 *   le pluriel utilisé est le second label moins le "|", NON précédé d'un s !  
 */
public class CountLabels implements Serializable {
  
  public static final long serialVersionUID = 1L;
  private final String labelOne;
  private final String labelMany;
  
  /**
   * Returns null for a null definition so that optional attributes stay optional. "a|b" gives
   * singular "a" and plural "b"; "a" is used for both.
   */
  public static CountLabels parse(String definition) throws JspException {
	if(definition==null) {
	  return null;
	}
    // Nos labels suivant les différents cas (un label seul ou un 'singulier|pluriel')
	String[] parts = definition.split("\\|");
    // String.split drops trailing empty parts, so "a|" yields one part and "a" serves as both
    // labels. Two or more '|' are rejected.
    switch(parts.length) {
    case 1 : return new CountLabels(parts[0],parts[0]);
    case 2 : return new CountLabels(parts[0],parts[1]);
    default: throw new JspException("Unsupported label definition : ["+definition+"], at most one '|' is expected");
    }
  }
  
  /**
   * Both labels are mandatory; use the same string twice when singular and plural are identical.
   */
  public CountLabels(String labelOne,String labelMany) {
    if(labelOne==null) {
      throw new IllegalArgumentException("labelOne is null");
    }
    if(labelMany==null) {
      throw new IllegalArgumentException("labelMany is null");
    }
	this.labelOne = labelOne;
	this.labelMany = labelMany;
  }
  public String getLabelOne() {
	return labelOne;
  }
  public String getLabelMany() {
	return labelMany;
  }
  
  @Override
  public String toString() {
    return new StringBuffer("CountLabels[").append(labelOne)
      .append(',').append(labelMany).append(']').toString();
  }
  
  
  
}
