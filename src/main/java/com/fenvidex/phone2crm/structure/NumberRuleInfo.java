/*
 * A plain holder filled through set, whose public fields the rules page reads directly.
 */
package com.fenvidex.phone2crm.structure;

/**
 * One row of the rules table as the rules page shows it. rule: 0 never ask, 1 always ask,
 * 2 don't save; unknown: the flag stored with the rule (1 when a contact name was given).
 */
public class NumberRuleInfo {
    public long id;
    public String number;
    public String name;
    public int rule;
    public int unknown;

    /**
     * All five fields are overwritten together, so one instance can be refilled for each row.
     */
    public void set(long id, String number, String name, int rule, int unknown) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.rule = rule;
        this.unknown = unknown;
    }
}
