package ca.gc.aafc.seqdb.presentation;

import java.util.List;

/*
 * A validation rule as the validation counts use it: the fields an entity must have filled.
 *
 */

public class PValidationRule {

  /**
   * The names are read as entity field names by ValidationRuleManager.validateAll, so they must
   * match fields of the entity class.
   */
  private final List<String> requiredFields;

  public PValidationRule(List<String> requiredFields) {
    this.requiredFields = requiredFields;
  }

  public List<String> getRequiredFields() {
    return requiredFields;
  }
}
