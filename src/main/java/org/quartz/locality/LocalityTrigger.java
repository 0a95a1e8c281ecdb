/*
 * A trigger that Quartz can operate and that also carries a NodeSpec.
 */
package org.quartz.locality;

import org.quartz.spi.OperableTrigger;

public interface LocalityTrigger extends OperableTrigger, LocalityAware {
}
