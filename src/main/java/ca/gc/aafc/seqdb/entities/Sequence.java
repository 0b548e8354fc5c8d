/*
 * Maps a sequence with its project tags and its source; both links are kept on the other side.
 */
package ca.gc.aafc.seqdb.entities;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;

@Entity
public class Sequence {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer sequenceId;

  @ManyToMany(mappedBy = "sequences")
  private Set<ProjectTag> tags = new HashSet<ProjectTag>();

  /**
   * Read-only view of SeqSource.sequence: the foreign key lives in the SeqSource row, and there is
   * no setter here.
   */
  @OneToOne(mappedBy = "sequence")
  private SeqSource seqSource;

  public Integer getSequenceId() {
    return sequenceId;
  }
}
