/*
 * Describes placement rules for the builder's default container. Each decoration has a before or
 * after type and a condition, and can be linked to a next decoration by an AND or OR operator.
 * matches evaluates the linked rule first and then its own type and condition. DecorationBuilder
 * collects top-level decorations, and appends to the last one's chain when an operator is pending.
 */
package com.alrivia.launcher.appmanager.database;

import android.content.Context;
import android.support.annotation.StringRes;

import com.alrivia.launcher.appmanager.AppName;
import com.alrivia.launcher.recycler.RecyclerGridParams;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public abstract class Decoration{

    public static final int TYPE_BEFORE = 1;
    public static final int TYPE_AFTER = 2;

    static final int OP_NONE = 0;
    static final int OP_AND = 1;
    static final int OP_OR = 2;

    private final int type;
    private int operator = OP_NONE;
    private boolean enabled = false;
    /**
     * Next link of the chain; operator says how that link combines with this one.
     */
    private Decoration next;

    private static class NameDecoration extends Decoration{

        private final AppName appName;

        private NameDecoration(int type, AppName appName) {
            super(type);
            this.appName = appName;
        }

        @Override
        boolean matchesCondition(RecyclerGridParams container, int position, String packageName, String name) {
            // Matches on the package alone; container, position and activity name are ignored.
            return appName.hasPackage(packageName);
        }

        @Override
        public String toString() {
            return getPrefix() + "Name (" + appName + ")" + getSuffix();
        }
    }

    /**
     * Private, so only nested classes such as NameDecoration can extend it.
     */
    private Decoration(int type){
        this.type = type;
    }

    public final boolean matchesBefore(RecyclerGridParams container, int position, final String packageName,
                                       final String name) {
        return matches(TYPE_BEFORE, container, position, packageName, name);
    }

    public final boolean matchesAfter(RecyclerGridParams container, int position, final String packageName,
                                      final String name) {
        return matches(TYPE_AFTER, container, position, packageName, name);
    }

    /**
     * Example: A (after, package x) OR B (after, package y). matchesAfter on y: B matches, so the
     * result is true without testing A. matchesBefore on y: B's and A's types both differ, so the
     * result is false. Under AND, a failing next link returns false at once.
     */
    private final boolean matches(int type, RecyclerGridParams container, int position,
                                  final String packageName, final String name) {
        if (next != null){
            switch (operator){
                case OP_AND:
                    if (!next.matches(type, container, position, packageName, name)){
                        return false;
                    }
                    break;
                case OP_OR:
                    if (next.matches(type, container, position, packageName, name)){
                        return true;
                    }
                    break;
                case OP_NONE:
                default:
                    break;
            }
        }
        // Reached when there is no next link, under OP_NONE, under an AND whose next link matched,
        // or under an OR whose next link did not.
        return this.type == type && matchesCondition(container, position, packageName, name);
    }

    abstract boolean matchesCondition(RecyclerGridParams container, int position, final String packageName,
                                      final String name);

    @Override
    public String toString() {
        return getPrefix() + this.getClass().getSimpleName() + getSuffix();
    }

    public boolean isEnabled() {
        return enabled;
    }

    final String getPrefix() {
        return type == TYPE_BEFORE ? "Before " : "After ";
    }

    final String getSuffix() {
        // Any operator other than AND prints as or.
        if (next != null)
            return (operator == OP_AND ? " and " : " or ") + next.toString();
        else return "";
    }

    /**
     * Walks to the tail and links the new decoration there, storing the operator on the former
     * tail; it returns that tail, not the head.
     */
    private Decoration chain(Decoration decoration, int operator) {
        if (this.next != null){
            return next.chain(decoration, operator);
        } else {
            next = decoration;
            this.operator = operator;

            return this;
        }
    }

    public static class DecorationBuilder{
        private final ArrayList<Decoration> decorations = new ArrayList<>();
        private int pending = OP_NONE;
        private final Context context;

        public DecorationBuilder(Context context) {
            this.context = context;
        }

        public DecorationBuilder addNameRes(@StringRes int stringId) {
            return addName(AppName.forPackage(context.getString(stringId)));
        }

        public DecorationBuilder addName(AppName appName){
            // Name decorations are always after-type.
            return addDecoration(new NameDecoration(Decoration.TYPE_AFTER, appName));
        }

        private DecorationBuilder addDecoration(Decoration decoration) {
            // With no pending operator, the decoration starts a new top-level entry. Otherwise it
            // joins the last entry's chain and the operator is consumed.
            if (pending == OP_NONE)
                decorations.add(decoration);
            else{
                decorations.get(decorations.size() - 1).chain(decoration, pending);
                pending = OP_NONE;
            }
            return this;
        }

        public ArrayList<Decoration> build(){
            if (pending != OP_NONE)
                throw new IllegalStateException("Decoration contract was set but no item was added?");
            // Returns the builder's own list, which DbBuilder may shrink as decorations fire.
            return decorations;
        }
    }
}
