/*
 * Declares the tag service, which the Spring context publishes as the bean tagManager: tag lookup
 * and editing, the nested tag tree, paged and filtered tag lists, counts of tagged records, and
 * progress counts. Methods that take FilterUnit lists declare FilterException for filters that can
 * not be applied.
 */
package ca.gc.aafc.seqdb.interfaces;

import ca.gc.aafc.seqdb.entities.ProjectTag;
import ca.gc.aafc.seqdb.filters.FilterException;
import ca.gc.aafc.seqdb.filters.FilterUnit;
import ca.gc.aafc.seqdb.presentation.PGroup;
import ca.gc.aafc.seqdb.presentation.PProjectTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * The tag service: the tag tree and the counts of the entities tagged.
 *
 */

public interface TagManagementI {

  ProjectTag getTagById(Integer tagId);

  /**
   * With shallow false, the wired service fills in the parent's id and name and the group, as
   * TagManagerContextTest checks.
   */
  PProjectTag getPTagById(Integer tagId, boolean shallow);

  ProjectTag getTagByName(String name);

  /**
   * Takes a PProjectTag with no id and returns one carrying the new tagId; a parentId places the
   * tag under that tag, as the test's parent lookup shows.
   */
  PProjectTag addTag(PProjectTag pTag);

  void removeTag(Integer tagId);

  PProjectTag updateTag(PProjectTag pTag);

  ArrayList<PProjectTag> getTagHierarchyList();

  List<String> getTagSinglePath(Integer tagId);

  List<String> getTagImmediateChildren(Integer tagId);

  List<Integer> getChildrenIds(Integer tagId);

  List<PProjectTag> getPTags();

  List<PProjectTag> getPTags(List<PGroup> groups);

  List<PProjectTag> getPTags(int startingRecord, int pageSize, String sortColumn, int sortOrder,
                             List<PGroup> groups, List<FilterUnit> filters) throws FilterException;

  Integer getTagCount(List<PGroup> groups, List<FilterUnit> filters) throws FilterException;

  List<Integer> getTagIds(int startingRecord, int pageSize, String sortColumn, int sortOrder,
                          List<PGroup> groups, List<FilterUnit> filters) throws FilterException;

  Integer getPTagCountBySpecimen(Integer specimenId);

  List<PProjectTag> getPTagsBySpecimen(Integer specimenId);

  Integer getPTagCountByMixedSpecimen(Integer mixedSpecimenId);

  List<PProjectTag> getPTagsByMixedSpecimen(Integer mixedSpecimenId);

  Integer getPTagCountBySample(Integer sampleId);

  List<PProjectTag> getPTagsBySample(Integer sampleId);

  Integer getPTagCountBySequence(Integer sequenceId);

  List<PProjectTag> getPTagsBySequence(Integer sequenceId);

  Integer getSpecimenCount(Integer tagId, List<FilterUnit> filters, List<String> groupNames)
      throws FilterException;

  Integer getMixedSpecimenCount(Integer tagId, List<FilterUnit> filters, List<String> groupNames)
      throws FilterException;

  Integer getSampleCount(Integer tagId, List<FilterUnit> filters, List<String> groupNames)
      throws FilterException;

  Integer getSequenceCount(Integer tagId);

  Integer getSequenceCount(Integer tagId, boolean consensus, List<FilterUnit> filters,
                           List<String> groupNames) throws FilterException;

  Map<String, Integer[]> getTagChartCounts(List<PGroup> groups, Integer projectTagId,
                                           List<FilterUnit> filters) throws FilterException;

  /**
   * Returns ten counts; with only specimens tagged, the first two are the specimens meeting their
   * tag's rule and those counted. groupFilter picks the specimens' groups, readableGroups the
   * tags', and a null projectTagId spans every tag.
   */
  int[] getProjectTagValidationCounts(List<PGroup> groupFilter, List<PGroup> readableGroups,
                                      Integer projectTagId);

  int[] getWorkflowProgress(List<PGroup> groupFilter, List<PGroup> readableGroups,
                            Integer projectTagId);

  int[] getLinkingProgress();
}
