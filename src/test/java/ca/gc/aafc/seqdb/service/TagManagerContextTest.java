/*
 * Runs the tag service as the Spring context wires it, against the emptied test database. One test
 * checks validation counts across groups and tags; the other checks that a deep tag lookup returns
 * its parent and group.
 */
package ca.gc.aafc.seqdb.service;

import static org.junit.Assert.assertEquals;

import ca.gc.aafc.seqdb.entities.Group;
import ca.gc.aafc.seqdb.entities.ProjectTag;
import ca.gc.aafc.seqdb.entities.ValidationRule;
import ca.gc.aafc.seqdb.interfaces.TagManagementI;
import ca.gc.aafc.seqdb.presentation.PGroup;
import ca.gc.aafc.seqdb.presentation.PProjectTag;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/*
 * TagManager as the Spring context wires it.
 *
 */

public class TagManagerContextTest extends DatabaseTestSupport {

  /**
   * Built once when the class loads and shared by every test of this class.
   */
  private static final ApplicationContext context =
      new ClassPathXmlApplicationContext("applicationContext.xml");

  private final TagManagementI tagManager = context.getBean("tagManager", TagManagementI.class);

  @Test
  public void validationCountsCheckRecordsAgainstTheRuleOfTheirTag() throws Exception {
    PGroup lab1 = saveGroup("lab1");
    PGroup lab2 = saveGroup("lab2");
    Integer a = addTag(tagManager, "A", lab1, null).getTagId();
    Integer b = addTag(tagManager, "B", lab2, null).getTagId();
    // Specimens are added to the tags' sets, the owning side, so commit writes the join rows; tag
    // A holds two lab1 specimens, tag B one from each lab.
    inTransaction(() -> {
      Session session = factory.getCurrentSession();
      Group g1 = session.get(Group.class, lab1.getId());
      Group g2 = session.get(Group.class, lab2.getId());
      ProjectTag tagA = session.get(ProjectTag.class, a);
      ProjectTag tagB = session.get(ProjectTag.class, b);
      tagA.getSpecimens().addAll(Arrays.asList(specimen(session, "named", g1),
                                               specimen(session, null, g1)));
      tagB.getSpecimens().addAll(Arrays.asList(specimen(session, null, g1),
                                               specimen(session, null, g2)));
      // Only tag A gets a rule, so B's specimens count as valid whatever their name.
      ValidationRule rule = new ValidationRule();
      rule.setProjectTag(tagA);
      rule.setEntityType(ValidationRule.EntityType.SPECIMEN);
      rule.setRequiredFields("name");
      session.persist(rule);
      return null;
    });

    List<PGroup> both = Arrays.asList(lab1, lab2);
    inTransaction(() -> {
      // A requires a name: one of its two lab1 specimens has it. B has no rule.
      assertEquals("[1, 2, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(
          tagManager.getProjectTagValidationCounts(Arrays.asList(lab1), Arrays.asList(lab1), null)));
      // With lab2 readable, B joins in: its lab1 specimen passes for lack of a rule, giving 2
      // valid of 3 lab1 specimens.
      assertEquals("[2, 3, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(
          tagManager.getProjectTagValidationCounts(Arrays.asList(lab1), both, null)));
      // Only B's lab2 specimen is in lab2, and it passes with no rule: 1 of 1.
      assertEquals("[1, 1, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(
          tagManager.getProjectTagValidationCounts(Arrays.asList(lab2), both, null)));
      return null;
    });
  }

  @Test
  public void pTagsCarryTheirParentThroughTheContextsFactory() throws Exception {
    PGroup lab = saveGroup("lab");
    PProjectTag a = addTag(tagManager, "A", lab, null);
    PProjectTag b = addTag(tagManager, "B", lab, a.getTagId());

    // shallow false asks for the parent and group to be filled in.
    PProjectTag deep = inTransaction(() -> tagManager.getPTagById(b.getTagId(), false));
    assertEquals(a.getTagId(), deep.getParentId());
    assertEquals("A", deep.getParentName());
    assertEquals("lab", deep.getGroup().getGroupName());
  }
}
