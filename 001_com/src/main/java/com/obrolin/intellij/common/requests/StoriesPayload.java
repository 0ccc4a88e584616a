/*
 * Request body for a stories query: an ordered list of class or method criteria, an optional
 * trigger and the key format to use. Gson's SerializedName annotations make the criterion types
 * serialize as "class" and "method". Criteria are stored in a list created on first add, and
 * getCriteria returns a new array each time.
 */
package com.obrolin.intellij.common.requests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoriesPayload extends Payload {

  public static enum CriterionTypes {
    @SerializedName("class") CLASS("class"),
    @SerializedName("method") METHOD("method");

    private final String text;

    private CriterionTypes(final String text) {
      this.text = text;
    }

    @Override
    public final String toString() {
      return text;
    }
  }

  /**
   * The key holds the qualified class name, and extra holds the method name for METHOD criteria
   * (null for CLASS).
   */
  public static class Criterion {
    private String key;
    private CriterionTypes type;
    private String extra;

    public Criterion(String key, CriterionTypes type, String extra) {
      super();
      this.key = key;
      this.type = type;
      this.extra = extra;
    }

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    /**
     * Returns the lowercase text ("class" or "method"), not the enum constant name.
     */
    public String getType() {
      return type.toString();
    }

    public CriterionTypes getCriterionType() {
      return type;
    }

    public void setType(CriterionTypes type) {
      this.type = type;
    }

    public String getExtra() {
      return extra;
    }

    public void setExtra(String extra) {
      this.extra = extra;
    }
  }

  private List<Criterion> criteria;
  private QueryTrigger trigger;
  private String criteriaKeyFormat;

  /**
   * Callers get a copy, so changing the returned array does not change the stored criteria, and an
   * absent list comes back as an empty array.
   */
  public Criterion[] getCriteria() {
    if (criteria == null) {
      return new Criterion[0];
    }
    return criteria.toArray(new Criterion[0]);
  }

  public void addCriterion(Criterion criterion) {
    if (criteria == null) {
      criteria = new ArrayList<>();
    }
    criteria.add(criterion);
  }

  /**
   * Replaces any earlier criteria. A null array throws NullPointerException from Arrays.stream.
   */
  public void setCriteria(Criterion[] criteria) {
    this.criteria = new ArrayList<>();
    Arrays.stream(criteria).forEach(this.criteria::add);
  }

  public void setTrigger(QueryTrigger trigger) {
    this.trigger = trigger;
  }

  public void setCriteriaKeyFormat(String criteriaKeyFormat) {
    this.criteriaKeyFormat = criteriaKeyFormat;
  }

  public String getCriteriaKeyFormat() {
    return criteriaKeyFormat;
  }
}
