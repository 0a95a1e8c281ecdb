/*
 * For one constraint type, lists the instance ids that satisfy a constraint; verify may reject a
 * constraint with a LocalityException.
 */
package org.quartz.locality.constraint.evaluator;

import java.util.List;

import org.quartz.locality.LocalityException;
import org.quartz.locality.constraint.Constraint;

/**
 * Implementations must name Evaluator in their own class declaration: the constraint class is read
 * from it.
 */
public interface Evaluator<T extends Constraint> {

  boolean matches(T constraint);

  /**
   * @return a new, mutable list of the instance ids satisfying the constraint
   */
  List<String> suitedNodes(T constraint);

  void verify(T constraint) throws LocalityException;

}
