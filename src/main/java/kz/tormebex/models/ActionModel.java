/*
 * Pairs an action name with a parent id; Id is never assigned here.
 */
package kz.tormebex.models;

public class ActionModel {
    private String Id;
    private String Action;
    private String ParentId;

    public ActionModel(String name, String id) {
        Action = name;
        ParentId = id;
    }
}
