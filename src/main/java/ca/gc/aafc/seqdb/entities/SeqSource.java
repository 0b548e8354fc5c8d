/*
 * Stores a sequence's origin in its own row, which holds the foreign key to the sequence; Sequence
 * only reads that link back.
 */
package ca.gc.aafc.seqdb.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/*
 * Where a sequence comes from: the PCR reaction, specimen or mixed specimen it was read from. A
 * consensus source has clusterCon set.
 *
 */

@Entity
public class SeqSource {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer seqSourceId;

  @ManyToOne
  private Group group;

  /**
   * Owning side of the one-to-one: setSequence here, not anything on Sequence, decides which
   * sequence this source belongs to.
   */
  @OneToOne
  private Sequence sequence;

  private String clusterCon;

  /**
   * The three origin links are separate nullable columns, each set by its own setter.
   */
  @ManyToOne
  private PcrReaction pcrReaction;

  @ManyToOne
  private Specimen specimen;

  @ManyToOne
  private MixedSpecimen mixedSpecimen;

  public void setGroup(Group group) {
    this.group = group;
  }

  public void setSequence(Sequence sequence) {
    this.sequence = sequence;
  }

  public void setClusterCon(String clusterCon) {
    this.clusterCon = clusterCon;
  }

  public void setPcrReaction(PcrReaction pcrReaction) {
    this.pcrReaction = pcrReaction;
  }

  public void setSpecimen(Specimen specimen) {
    this.specimen = specimen;
  }

  public void setMixedSpecimen(MixedSpecimen mixedSpecimen) {
    this.mixedSpecimen = mixedSpecimen;
  }
}
