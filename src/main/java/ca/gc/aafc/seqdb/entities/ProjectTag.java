/*
 * Maps a project tag: its descriptive fields, owning group, update timestamp and nested-set
 * bounds. It also holds the owning side of its many-to-many links to specimens, mixed specimens,
 * samples and sequences. Those entities map their tags by these sets, so tagging is done by
 * changing the sets returned here.
 */
package ca.gc.aafc.seqdb.entities;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.UpdateTimestamp;

/*
 * A project tag, kept as a node of a nested-set tree: its lft and rgt enclose those of its
 * descendants.
 *
 */

@Entity
public class ProjectTag {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer tagId;

  private String name;

  private String description;

  private String title;

  private String status;

  private String fundingSource;

  private Date durationFrom;

  private Date durationUntil;

  @ManyToOne
  private Group group;

  /**
   * Hibernate fills this on insert and on every update, so it has a getter but no setter.
   */
  @UpdateTimestamp
  private Date lastModified;

  /**
   * With A(1,6) holding B(2,3) and C(4,5), a tag descends from A when its lft lies between 1 and
   * 6; a leaf has rgt = lft + 1.
   */
  private Integer lft;

  private Integer rgt;

  /**
   * These four sets own their join tables; the tags sets of Specimen, MixedSpecimen, Sample and
   * Sequence are mapped by them.
   */
  @ManyToMany
  private Set<Specimen> specimens = new HashSet<Specimen>();

  @ManyToMany
  private Set<MixedSpecimen> mixedSpecimens = new HashSet<MixedSpecimen>();

  @ManyToMany
  private Set<Sample> samples = new HashSet<Sample>();

  @ManyToMany
  private Set<Sequence> sequences = new HashSet<Sequence>();

  /**
   * Same value as getTagId.
   */
  public Integer getId() {
    return tagId;
  }

  public Integer getTagId() {
    return tagId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getFundingSource() {
    return fundingSource;
  }

  public void setFundingSource(String fundingSource) {
    this.fundingSource = fundingSource;
  }

  public Date getDurationFrom() {
    return durationFrom;
  }

  public void setDurationFrom(Date durationFrom) {
    this.durationFrom = durationFrom;
  }

  public Date getDurationUntil() {
    return durationUntil;
  }

  public void setDurationUntil(Date durationUntil) {
    this.durationUntil = durationUntil;
  }

  public Group getGroup() {
    return group;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public Integer getLft() {
    return lft;
  }

  public void setLft(Integer lft) {
    this.lft = lft;
  }

  public Integer getRgt() {
    return rgt;
  }

  public void setRgt(Integer rgt) {
    this.rgt = rgt;
  }

  /**
   * Returns the live set, so adding to it, as the tests do, links specimens once the session
   * flushes.
   */
  public Set<Specimen> getSpecimens() {
    return specimens;
  }

  /**
   * Clears only the links: the specimens stay, and their join rows for this tag go on flush.
   */
  public void removeAllSpecimens() {
    specimens.clear();
  }

  public Set<MixedSpecimen> getMixedSpecimens() {
    return mixedSpecimens;
  }

  public Set<Sample> getSamples() {
    return samples;
  }

  public Set<Sequence> getSequences() {
    return sequences;
  }
}
