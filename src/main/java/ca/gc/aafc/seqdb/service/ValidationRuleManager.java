/*
 * Loads the rule for a tag and entity type and turns its comma-separated field list into a
 * PValidationRule. validateAll then counts the entities whose listed fields all hold values,
 * reading them by reflection.
 */
package ca.gc.aafc.seqdb.service;

import ca.gc.aafc.seqdb.entities.ValidationRule;
import ca.gc.aafc.seqdb.interfaces.ValidationRuleManagementI;
import ca.gc.aafc.seqdb.presentation.PValidationRule;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.criterion.Restrictions;

/*
 * Reads the validation rules of the tags, and checks entities against them.
 *
 */

public class ValidationRuleManager extends SequenceDBManager implements ValidationRuleManagementI {

  @Override
  @SuppressWarnings("deprecation")
  public PValidationRule getPValidationRule(Integer tagId, ValidationRule.EntityType entityType) {
    // uniqueResult throws when more than one rule matches the tag and type, and gives null when
    // none does.
    ValidationRule rule = (ValidationRule)fact.getCurrentSession()
                                              .createCriteria(ValidationRule.class)
                                              .add(Restrictions.eq("projectTag.tagId", tagId))
                                              .add(Restrictions.eq("entityType", entityType))
                                              .uniqueResult();
    if (rule == null) {
      return null;
    }

    // The split trims spaces around commas only: "name , size" gives [name, size], " name" keeps
    // its leading space, and trailing empty entries are dropped.
    return new PValidationRule(Arrays.asList(rule.getRequiredFields().split("\\s*,\\s*")));
  }

  /**
   * @return how many entities have every field the rule requires filled; all of them when the
   *         rule is null.
   */
  public static int validateAll(List<?> entities, PValidationRule rule) {
    if (rule == null) {
      return entities.size();
    }

    int valid = 0;
    for (Object entity : entities) {
      boolean filled = true;
      for (String field : rule.getRequiredFields()) {
        try {
          // &= does not short-circuit, so every field is read; null or an empty string, collection
          // or array counts as unfilled, and a field name the class lacks makes FieldUtils throw
          // IllegalArgumentException.
          filled &= ObjectUtils.isNotEmpty(FieldUtils.readField(entity, field, true));
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
      if (filled) {
        valid++;
      }
    }
    return valid;
  }

  @Override
  protected Class getBaseClass() {
    return ValidationRule.class;
  }
}
