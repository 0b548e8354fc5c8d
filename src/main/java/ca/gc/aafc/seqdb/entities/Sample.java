/*
 * Maps a sample with its group, its project tags and the mixed specimen or specimen replicate it
 * came from; PCR reactions point at it.
 */
package ca.gc.aafc.seqdb.entities;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/*
 * A sample, taken from a mixed specimen or from a replicate of a specimen.
 *
 */

@Entity
public class Sample {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer sampleId;

  @ManyToOne
  private Group group;

  /**
   * Mapped by ProjectTag.samples, which owns the join.
   */
  @ManyToMany(mappedBy = "samples")
  private Set<ProjectTag> tags = new HashSet<ProjectTag>();

  /**
   * The specimen behind a replicate is reached through SpecimenReplicate.specimen, not stored
   * here.
   */
  @ManyToOne
  private MixedSpecimen mixedSpecimen;

  @ManyToOne
  private SpecimenReplicate specimenReplicate;

  public Integer getSampleId() {
    return sampleId;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  public void setMixedSpecimen(MixedSpecimen mixedSpecimen) {
    this.mixedSpecimen = mixedSpecimen;
  }

  public void setSpecimenReplicate(SpecimenReplicate specimenReplicate) {
    this.specimenReplicate = specimenReplicate;
  }
}
