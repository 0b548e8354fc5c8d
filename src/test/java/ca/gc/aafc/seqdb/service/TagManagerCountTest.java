/*
 * Checks the counting queries of TagManager against one fixed set of tagged records built before
 * each test, comparing each count or list with what that data implies. tagRecords creates two
 * groups, tag A with its child A1 and tag B, and a chain of specimens, samples, PCR reactions and
 * sequences, then links records to tags inside one transaction. The fields keep the ids and
 * records the tests need afterwards. Each test reads inside inTransaction, and chart and workflow
 * results are turned into strings so that whole arrays compare at once.
 */
package ca.gc.aafc.seqdb.service;

import static org.junit.Assert.assertEquals;

import ca.gc.aafc.seqdb.entities.Group;
import ca.gc.aafc.seqdb.entities.MixedSpecimen;
import ca.gc.aafc.seqdb.entities.PcrReaction;
import ca.gc.aafc.seqdb.entities.ProjectTag;
import ca.gc.aafc.seqdb.entities.Sample;
import ca.gc.aafc.seqdb.entities.SeqSource;
import ca.gc.aafc.seqdb.entities.Sequence;
import ca.gc.aafc.seqdb.entities.Specimen;
import ca.gc.aafc.seqdb.entities.SpecimenReplicate;
import ca.gc.aafc.seqdb.filters.FilterRow;
import ca.gc.aafc.seqdb.filters.FilterUnit;
import ca.gc.aafc.seqdb.presentation.PGroup;
import ca.gc.aafc.seqdb.presentation.PProjectTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.Before;
import org.junit.Test;

/*
 * The counting jobs of TagManager, on records tagged under the tree root > A > A1 and root > B.
 * Groups: lab1 holds everything but s3 (lab2) and the sources of q3 (lab2).
 *   specimens s1 "alpha" (tags A, B, root), s2 "beta" (A1), s3 "alpha" (A)
 *   mixed specimens m1 "alpha" and m2 "beta" (A)
 *   samples sa1 from a replicate of s1 (A), sa2 from m1 (A), sa3 from a replicate of s2 (A1)
 *   PCR reactions p1 on sa1, p2 on sa2
 *   sequences q1 from s1 through p1 (A), q2 consensus from m1 (A), q3 from s2 (A1), q4 linked
 *   to nothing (B)
 *
 */

public class TagManagerCountTest extends DatabaseTestSupport {

  private final TagManager tagManager = new TagManager();

  private PGroup lab1;

  private PGroup lab2;

  /**
   * Id of tag A, the subtree root that most counts below are taken under.
   */
  private Integer a;

  private Integer a1;

  /**
   * Empty filter list, passed wherever a query takes filters but none should apply.
   */
  private final List<FilterUnit> none = Collections.emptyList();

  private Specimen s1;

  private MixedSpecimen m1;

  private Sample sa3;

  private Sequence q1;

  private Sequence q4;

  @Before
  public void tagRecords() throws Exception {
    lab1 = saveGroup("lab1");
    lab2 = saveGroup("lab2");
    // A and B get no parent id, so they sit directly under root; A1 gets A's id as its parent,
    // which puts A1's records inside A's subtree.
    a = addTag(tagManager, "A", lab1, null).getTagId();
    a1 = addTag(tagManager, "A1", lab1, a).getTagId();
    // B is owned by lab2, yet it still appears with its lab1 records s1 and q4 in the lab1-only
    // chart below.
    Integer b = addTag(tagManager, "B", lab2, null).getTagId();

    inTransaction(() -> {
      Session session = factory.getCurrentSession();
      Group g1 = session.get(Group.class, lab1.getId());
      Group g2 = session.get(Group.class, lab2.getId());
      s1 = specimen(session, "alpha", g1);
      Specimen s2 = specimen(session, "beta", g1);
      Specimen s3 = specimen(session, "alpha", g2);
      m1 = mixedSpecimen(session, "alpha", g1);
      MixedSpecimen m2 = mixedSpecimen(session, "beta", g1);
      Sample sa1 = sample(session, g1, s1, null);
      Sample sa2 = sample(session, g1, null, m1);
      sa3 = sample(session, g1, s2, null);
      PcrReaction p1 = pcrReaction(session, sa1);
      PcrReaction p2 = pcrReaction(session, sa2);
      // The group passed here goes onto the sequence's SeqSource; q3 is the only sequence placed
      // in lab2.
      q1 = sequence(session, g1, null, p1, s1, null);
      Sequence q2 = sequence(session, g1, "consensus", null, null, m1);
      Sequence q3 = sequence(session, g2, null, null, s2, null);
      q4 = sequence(session, g1, null, null, null, null);

      ProjectTag tagA = session.get(ProjectTag.class, a);
      tagA.getSpecimens().addAll(Arrays.asList(s1, s3));
      tagA.getMixedSpecimens().addAll(Arrays.asList(m1, m2));
      tagA.getSamples().addAll(Arrays.asList(sa1, sa2));
      tagA.getSequences().addAll(Arrays.asList(q1, q2));
      ProjectTag tagA1 = session.get(ProjectTag.class, a1);
      tagA1.getSpecimens().add(s2);
      tagA1.getSamples().add(sa3);
      tagA1.getSequences().add(q3);
      ProjectTag tagB = session.get(ProjectTag.class, b);
      tagB.getSpecimens().add(s1);
      tagB.getSequences().add(q4);
      // Root already exists because the first addTag created it. Tagging s1 with root as well lets
      // the first test show root being left out of tag lists. The lambda must return a value, so
      // the result of the add is returned.
      return tagManager.getTagByName("root").getSpecimens().add(s1);
    });
  }

  private static MixedSpecimen mixedSpecimen(Session session, String name, Group group) {
    MixedSpecimen mixedSpecimen = new MixedSpecimen();
    mixedSpecimen.setName(name);
    mixedSpecimen.setGroup(group);
    session.persist(mixedSpecimen);
    return mixedSpecimen;
  }

  /**
   * A specimen is attached through a new SpecimenReplicate, persisted before the sample that
   * points to it. With a null specimen the sample has no replicate, as with sa2, which hangs only
   * on m1.
   */
  private static Sample sample(Session session, Group group, Specimen specimen,
                               MixedSpecimen mixedSpecimen) {
    Sample sample = new Sample();
    sample.setGroup(group);
    sample.setMixedSpecimen(mixedSpecimen);
    if (specimen != null) {
      SpecimenReplicate replicate = new SpecimenReplicate();
      replicate.setSpecimen(specimen);
      session.persist(replicate);
      sample.setSpecimenReplicate(replicate);
    }
    session.persist(sample);
    return sample;
  }

  private static PcrReaction pcrReaction(Session session, Sample sample) {
    PcrReaction pcrReaction = new PcrReaction();
    pcrReaction.setSample(sample);
    session.persist(pcrReaction);
    return pcrReaction;
  }

  private static Sequence sequence(Session session, Group group, String clusterCon,
                                   PcrReaction pcrReaction, Specimen specimen,
                                   MixedSpecimen mixedSpecimen) {
    // The Sequence is persisted first so the SeqSource that references it can be saved. Group,
    // consensus marker and all links sit on the SeqSource, and passing only nulls, as for q4,
    // gives a source linked to nothing.
    Sequence sequence = new Sequence();
    session.persist(sequence);
    SeqSource seqSource = new SeqSource();
    seqSource.setGroup(group);
    seqSource.setSequence(sequence);
    seqSource.setClusterCon(clusterCon);
    seqSource.setPcrReaction(pcrReaction);
    seqSource.setSpecimen(specimen);
    seqSource.setMixedSpecimen(mixedSpecimen);
    session.persist(seqSource);
    return sequence;
  }

  /**
   * Sorted so the assertions do not depend on the order in which the query returns tags.
   */
  private static List<String> names(List<PProjectTag> pTags) {
    return pTags.stream().map(PProjectTag::getName).sorted().collect(Collectors.toList());
  }

  private static String text(Map<String, Integer[]> counts) {
    // Copying into a TreeMap sorts the tag names, giving a stable order such as A, A1, B; each
    // value array is printed with Arrays.toString.
    return new TreeMap<String, Integer[]>(counts).entrySet().stream()
        .map(entry -> entry.getKey() + Arrays.toString(entry.getValue()))
        .collect(Collectors.joining(" "));
  }

  @Test
  public void tagsOfARecordLeaveRootOut() throws Exception {
    inTransaction(() -> {
      assertEquals(Arrays.asList("A", "B"), names(tagManager.getPTagsBySpecimen(s1.getSpecimenId())));
      // The count query has no root condition.
      assertEquals(3, (int)tagManager.getPTagCountBySpecimen(s1.getSpecimenId()));
      // m1, sa3 and q4 carry one tag each and no root tag, so the list and the count agree at 1.
      assertEquals(Arrays.asList("A"),
                   names(tagManager.getPTagsByMixedSpecimen(m1.getMixedSpecimenId())));
      assertEquals(1, (int)tagManager.getPTagCountByMixedSpecimen(m1.getMixedSpecimenId()));
      assertEquals(Arrays.asList("A1"), names(tagManager.getPTagsBySample(sa3.getSampleId())));
      assertEquals(1, (int)tagManager.getPTagCountBySample(sa3.getSampleId()));
      assertEquals(Arrays.asList("B"), names(tagManager.getPTagsBySequence(q4.getSequenceId())));
      assertEquals(1, (int)tagManager.getPTagCountBySequence(q4.getSequenceId()));
      return null;
    });
  }

  @Test
  public void countsUnderATagTakeDescendantsGroupsAndFilters() throws Exception {
    List<String> lab1Name = Collections.singletonList("lab1");
    inTransaction(() -> {
      // A's subtree holds s1 and s3, tagged A, and s2, tagged A1, so 3; keeping lab1 drops s3
      // (lab2) for 2; the name filter alpha keeps s1 and s3 for 2.
      assertEquals(3, (int)tagManager.getSpecimenCount(a, none, null));
      assertEquals(2, (int)tagManager.getSpecimenCount(a, none, lab1Name));
      assertEquals(2, (int)tagManager.getSpecimenCount(
          a, Collections.singletonList(new FilterRow("name", "alpha")), null));
      assertEquals(2, (int)tagManager.getMixedSpecimenCount(a, none, lab1Name));
      // sa1 and sa2 from A plus sa3 from A1 give 3. Filtering on the specimen name beta through
      // the replicate keeps only sa3; sa2 has no replicate.
      assertEquals(3, (int)tagManager.getSampleCount(a, none, null));
      assertEquals(1, (int)tagManager.getSampleCount(a, Collections.singletonList(
          new FilterRow("specimenReplicate.specimen.name", "beta")), null));

      assertEquals(2, (int)tagManager.getSequenceCount(a));
      // The results match the flag choosing consensus sources: false counts q1 (lab1) and q3
      // (lab2) for 2, lab1 alone leaves q1, and true finds only q2.
      assertEquals(2, (int)tagManager.getSequenceCount(a, false, none, Collections.emptyList()));
      assertEquals(1, (int)tagManager.getSequenceCount(a, false, none, lab1Name));
      assertEquals(1, (int)tagManager.getSequenceCount(a, true, none, Collections.emptyList()));
      return null;
    });
  }

  @Test
  public void chartCountsAreKeptPerTagAndReRootTheFilters() throws Exception {
    // s1 and q1, already under A, are tagged with its child A1 too: each still counts once in A.
    inTransaction(() -> {
      ProjectTag tagA1 = factory.getCurrentSession().get(ProjectTag.class, a1);
      tagA1.getSpecimens().add(s1);
      return tagA1.getSequences().add(q1);
    });
    inTransaction(() -> {
      // The slots match specimens, mixed specimens, samples, sequences and consensus sequences.
      // Under lab1, A counts s1 and s2, m1 and m2, sa1 to sa3, q1 and the consensus q2, with q3
      // (lab2) dropped; A1 holds s1, s2, sa3 and q1. Rooted at A with alpha, B is gone and A
      // counts s1, s3, m1, sa1, sa2, q1 and q2.
      assertEquals("A[2, 2, 3, 1, 1] A1[2, 0, 1, 1, 0] B[1, 0, 0, 1, 0]",
                   text(tagManager.getTagChartCounts(Arrays.asList(lab1), null, none)));
      // Two groups lift the group restriction on sequences. A sample or sequence counts when
      // its specimen or its mixed specimen is named alpha.
      assertEquals("A[2, 1, 2, 1, 1] A1[1, 0, 0, 1, 0]", text(tagManager.getTagChartCounts(
          Arrays.asList(lab1, lab2), a, Collections.singletonList(new FilterRow("name", "alpha")))));
      return null;
    });
  }

  @Test
  public void workflowProgressBucketsRecordsByHowFarTheyGot() throws Exception {
    inTransaction(() -> {
      List<PGroup> both = Arrays.asList(lab1, lab2);
      // Widening the second group list from lab1 to both labs raises only the last slot, from 2 to
      // 3. With lab2 as the first list, a single slot is set, and rooting at a1 leaves two slots
      // set.
      assertEquals("[1, 0, 1, 1, 0, 1, 0, 2]", Arrays.toString(
          tagManager.getWorkflowProgress(Arrays.asList(lab1), Arrays.asList(lab1), null)));
      assertEquals("[1, 0, 1, 1, 0, 1, 0, 3]", Arrays.toString(
          tagManager.getWorkflowProgress(Arrays.asList(lab1), both, null)));
      assertEquals("[0, 0, 0, 0, 1, 0, 0, 0]", Arrays.toString(
          tagManager.getWorkflowProgress(Arrays.asList(lab2), both, null)));
      assertEquals("[0, 0, 0, 0, 0, 1, 0, 1]", Arrays.toString(
          tagManager.getWorkflowProgress(Arrays.asList(lab1), both, a1)));
      return null;
    });
  }

  @Test
  public void linkingProgressCountsLinkedAndAllSources() throws Exception {
    // There is one SeqSource per sequence, four in all. q1, q2 and q3 link to a PCR reaction, a
    // specimen or a mixed specimen and q4 to nothing, which matches 3 linked out of 4.
    assertEquals("[3, 4]", Arrays.toString(inTransaction(tagManager::getLinkingProgress)));
  }
}
