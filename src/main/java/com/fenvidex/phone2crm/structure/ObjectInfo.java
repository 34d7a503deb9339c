/*
 * Plain holder of an object's id, name, type and phones as strings.
 */
package com.fenvidex.phone2crm.structure;

public class ObjectInfo {
    public String id;
    public String tmp;
    public String name;
    public String type;
    public String phones;
}
