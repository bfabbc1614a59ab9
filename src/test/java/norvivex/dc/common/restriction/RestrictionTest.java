package norvivex.dc.common.restriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.common.restriction.operation.Operation;

class RestrictionTest {

    /** Matches strings equal to the value. */
    private static Condition<String> equalTo(String value) {
        return new Condition<>() {
            @Override
            public String getCode() {
                return "text";
            }

            @Override
            public Operation getOperation() {
                return new EqualOperation();
            }

            @Override
            public String getStringValue() {
                return value;
            }

            @Override
            public boolean isValid(String item) {
                return value.equals(item);
            }
        };
    }

    @Test
    void theCountConditionGivesThePageSizeAndFiltersNothing() {
        Restriction<String> restriction = new DefaultRestriction<>(List.of(new CountCondition<>(25)), LogicType.AND);
        assertEquals(25, RestrictionUtil.getPerPageValue(restriction));
        assertEquals("[]", RestrictionUtil.getJson(restriction));
        assertTrue(restriction.isValid("anything"));
        // Also under OR the count condition does not make every item valid.
        Restriction<String> or = new DefaultRestriction<>(List.of(new CountCondition<>(25), equalTo("a")), LogicType.OR);
        assertFalse(or.isValid("b"));
    }

    @Test
    void withoutACountConditionTheDefaultPageSizeApplies() {
        Restriction<String> restriction = new DefaultRestriction<>(List.of(equalTo("a")), LogicType.AND);
        assertEquals(RestrictionUtil.DEFAULT_PER_PAGE, RestrictionUtil.getPerPageValue(restriction));
    }

    @Test
    void conditionsJoinByTheLogicType() {
        Restriction<String> and = new DefaultRestriction<>(List.of(equalTo("a"), equalTo("b")), LogicType.AND);
        Restriction<String> or = new DefaultRestriction<>(List.of(equalTo("a"), equalTo("b")), LogicType.OR);
        assertFalse(and.isValid("a"));
        assertTrue(or.isValid("b"));
        assertFalse(or.isValid("c"));
    }

    @Test
    void filterConditionsBecomeTheJsonFilters() {
        Restriction<String> restriction = new DefaultRestriction<>(List.of(new CountCondition<>(10), equalTo("sos")), LogicType.AND);
        assertEquals("[{\"code\":\"text\",\"operation\":\"=\",\"value\":\"sos\"}]", RestrictionUtil.getJson(restriction));
    }
}
