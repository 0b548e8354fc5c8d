/*
 * Maps a fragment: a database-generated id, the group it belongs to and its project tags. It has
 * no accessors, so only the persistence layer or reflection reaches its fields.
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

@Entity
public class Fragment {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer fragmentId;

  @ManyToOne
  private Group group;

  @ManyToMany
  private Set<ProjectTag> tags = new HashSet<ProjectTag>();
}
