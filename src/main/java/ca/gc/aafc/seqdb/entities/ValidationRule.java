/*
 * Maps one validation rule: a tag, an entity type and the field names it requires;
 * ValidationRuleManager reads it into a PValidationRule.
 */
package ca.gc.aafc.seqdb.entities;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/*
 * Names the fields that the entities of one type, tagged with one tag, must have filled.
 *
 */

@Entity
public class ValidationRule {

  public enum EntityType {
    SPECIMEN, MIXED_SPECIMEN, SAMPLE, SEQUENCE, FRAGMENT
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer validationRuleId;

  /**
   * Many rules may share a tag, but the manager's lookup expects at most one per tag and entity
   * type.
   */
  @ManyToOne
  private ProjectTag projectTag;

  /**
   * Stored as the constant's name, so renaming a constant orphans stored rows while reordering the
   * constants does not.
   */
  @Enumerated(EnumType.STRING)
  private EntityType entityType;

  /**
   * Comma-separated field names.
   */
  private String requiredFields;

  public void setProjectTag(ProjectTag projectTag) {
    this.projectTag = projectTag;
  }

  public void setEntityType(EntityType entityType) {
    this.entityType = entityType;
  }

  public String getRequiredFields() {
    return requiredFields;
  }

  public void setRequiredFields(String requiredFields) {
    this.requiredFields = requiredFields;
  }
}
