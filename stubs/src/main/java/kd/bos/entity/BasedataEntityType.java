// Stand-in for the host platform: the type of a basedata entity (every main type here is one).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
