package ca.gc.aafc.seqdb.interfaces;

import ca.gc.aafc.seqdb.entities.ValidationRule;
import ca.gc.aafc.seqdb.presentation.PValidationRule;

/**
 * Implemented by ValidationRuleManager.
 */
public interface ValidationRuleManagementI {

  /**
   * @return the rule of that tag for that entity type, or null when there is none.
   */
  PValidationRule getPValidationRule(Integer tagId, ValidationRule.EntityType entityType);
}
