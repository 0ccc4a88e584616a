/*
 * Builds a stories query from class and method criteria and turns those criteria into a web path.
 * addClass and addMethod append a criterion to the lazily created StoriesPayload and, when the
 * class name can be found in the qualified name, also store its package and class split in a side
 * map keyed by that criterion. createWebUrl and getCriteriaQueryString read both the payload's
 * criteria and that map. The constructor already creates the payload by setting the "niceName" key
 * format. withPayload swaps the payload but leaves the map as it is.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class StoriesEventBuilder extends EventBuilder<StoriesEventBuilder> {

  /**
   * Criterion does not override equals or hashCode, so lookups match only the exact criterion
   * objects that addClass or addMethod created.
   */
  private Map<StoriesPayload.Criterion, CriterionMetadata> criterionMetadataMap;

  public StoriesEventBuilder(OkHttpClient client, String token) {
    super(client, token);
    getOrCreatePayload().setCriteriaKeyFormat("niceName");
    criterionMetadataMap = new HashMap<>();
  }

  public Map<StoriesPayload.Criterion, CriterionMetadata> getCriterionMetadataMap() {
    return criterionMetadataMap;
  }

  public boolean hasCriteria() {
    // getCriteria returns an empty array rather than null, so the payload null check is the only
    // guard needed here.
    return this.payload != null && getPayload().getCriteria().length > 0;
  }

  /**
   * With no criteria the result is "". With one method criterion whose key is "a.b.Foo", extra
   * "bar" and metadata package "a.b", class "Foo", it is "/java/methods/a.b.Foo/bar". With one
   * class criterion it is "/java/classes/" plus the key. With two or more criteria it is "/query/"
   * plus the query string.
   */
  public String createWebUrl() {
    String uri = "";
    if (getOrCreatePayload().getCriteria() == null) {
      return uri;
    }

    if (getOrCreatePayload().getCriteria().length == 1) {
      uri += "/java";
      StoriesPayload.Criterion criterion = getOrCreatePayload().getCriteria()[0];
      CriterionMetadata metadata = getCriterionMetadataMap().get(criterion);
      if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
        // Without metadata the raw key is used as the class part of the path.
        String qualifiedClass = metadata != null ? metadata.getPackageName() + "." + metadata.getClassName() : criterion.getKey();
        uri += "/methods/" + qualifiedClass + "/" + criterion.getExtra();
      } else {
        uri += "/classes/" + criterion.getKey();
      }
    } else if (getOrCreatePayload().getCriteria().length > 1) {
      uri += "/query/";
      String criteriaQueryString = getCriteriaQueryString();
      uri += criteriaQueryString;
    }
    return uri;
  }

  /**
   * Each criterion becomes package@class or package@class@method, joined with "+". For key
   * "a.b.Foo" with package "a.b" that gives "a.b@Foo". A criterion without metadata adds an empty
   * segment, so [a.b.Foo, other, c.Bar] gives "a.b@Foo++c@Bar".
   */
  public String getCriteriaQueryString() {
    return Arrays.stream(getOrCreatePayload().getCriteria()).map(crit -> {
      CriterionMetadata metadata = getCriterionMetadataMap().get(crit);
      if (metadata != null) {
        // Drops the package prefix plus its dot from the key, leaving the class part.
        String removedPackage = crit.getKey().replace(metadata.getPackageName() + ".", "");
        if (crit.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
          return metadata.getPackageName() + "@" + removedPackage + "@" + crit.getExtra();
        }
        return metadata.getPackageName() + "@" + removedPackage;
      }
      return "";
    }).collect(Collectors.joining("+"));
  }

  @Override
  protected StoriesPayload getOrCreatePayload() {
    if (payload == null) {
      payload = new StoriesPayload();
    }
    return (StoriesPayload) payload;
  }

  /**
   * Unlike getOrCreatePayload this can return null, for example after withPayload(null).
   */
  public StoriesPayload getPayload() {
    return (StoriesPayload) this.payload;
  }

  public StoriesPayload.Criterion addClass(String className, String qualifiedName) {
    StoriesPayload.Criterion criterion = new StoriesPayload.Criterion(qualifiedName, StoriesPayload.CriterionTypes.CLASS, null);
    getOrCreatePayload().addCriterion(criterion);
    addCriterionMetadata(className, qualifiedName, criterion);
    return criterion;
  }

  public StoriesPayload.Criterion addMethod(String methodName, String className, String qualifiedName) {
    StoriesPayload.Criterion criterion = new StoriesPayload.Criterion(qualifiedName, StoriesPayload.CriterionTypes.METHOD, methodName);
    getOrCreatePayload().addCriterion(criterion);
    addCriterionMetadata(className, qualifiedName, criterion);
    return criterion;
  }

  public StoriesEventBuilder withTrigger(QueryTrigger trigger) {
    getOrCreatePayload().setTrigger(trigger);
    return this;
  }

  public StoriesEventBuilder withPayload(StoriesPayload payload) {
    this.payload = payload;
    return this;
  }

  /**
   * Equality and hash are by value over package and class name.
   */
  public static class CriterionMetadata {
    private String packageName;
    private String className;

    public CriterionMetadata(String packageName, String className) {
      this.packageName = packageName;
      this.className = className;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CriterionMetadata metadata = (CriterionMetadata) o;
      return Objects.equals(packageName, metadata.packageName) && Objects.equals(className, metadata.className);
    }

    @Override
    public int hashCode() {
      return Objects.hash(packageName, className);
    }

    public String getPackageName() {
      return packageName;
    }

    public void setPackageName(String packageName) {
      this.packageName = packageName;
    }

    public String getClassName() {
      return className;
    }

    public void setClassName(String className) {
      this.className = className;
    }
  }

  /**
   * Takes the package as everything before the class name minus the separating dot. For "a.b.Foo"
   * and "Foo", indexOf gives 4 and the package is "a.b". If the name is missing (-1) or starts at
   * index 0 or 1, no metadata is stored, and the URL and query string fall back accordingly.
   */
  private void addCriterionMetadata(String className, String qualifiedName, StoriesPayload.Criterion criterion) {
    int matchingIndx = 0;
    if (((matchingIndx = qualifiedName.indexOf(className)) > 1)) {
      String packageName = qualifiedName.substring(0, matchingIndx - 1);
      criterionMetadataMap.put(criterion, new CriterionMetadata(packageName, className));
    }
  }
}
