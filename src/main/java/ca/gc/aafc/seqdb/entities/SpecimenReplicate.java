/*
 * Maps a replicate of one specimen; samples point at it, which ties a sample back to a specimen.
 */
package ca.gc.aafc.seqdb.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class SpecimenReplicate {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer specimenReplicateId;

  @ManyToOne
  private Specimen specimen;

  public void setSpecimen(Specimen specimen) {
    this.specimen = specimen;
  }
}
