/*
 * Maps a PCR reaction linked to one Sample; a SeqSource may name it as the origin of a sequence.
 */
package ca.gc.aafc.seqdb.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class PcrReaction {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer pcrReactionId;

  @ManyToOne
  private Sample sample;

  public void setSample(Sample sample) {
    this.sample = sample;
  }
}
