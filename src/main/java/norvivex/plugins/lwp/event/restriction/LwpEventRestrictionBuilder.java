/*
 * Static factory for emergency event restrictions; the private constructor keeps it from being
 * instantiated.
 */
package norvivex.plugins.lwp.event.restriction;

import java.util.Collections;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.plugins.lwp.event.EmergencyEvent;

public final class LwpEventRestrictionBuilder {

  /**
   * Number of events kept and fetched when no other restriction is set.
   */
  public static final int DEFAULT_COUNT = 100;

  private LwpEventRestrictionBuilder() {
  }

  /**
   * No filter, only the default page size.
   */
  public static Restriction<EmergencyEvent> buildDefaultRestriction() {
    // The generic CountCondition is used directly, and AND over a single condition leaves the
    // count alone to decide.
    Condition<EmergencyEvent> countCondition = new CountCondition<>(DEFAULT_COUNT);
    return new DefaultRestriction<>(Collections.singletonList(countCondition), LogicType.AND);
  }
}
