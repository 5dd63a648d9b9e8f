/*
 * Nests actions into a tree: a group holds single actions or further groups, marked by its type to
 * run in sequence or in parallel.
 */
package issf.issfnews.android.foliomodel;

import java.util.List;

/**
 * Grouping of actions that may be comprised of sub-groups of actions,
 * and may occur sequentially or in parallel
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    
    public static enum Type {
        SEQUENCE ("sequence"),
        PARALLEL ("parallel");
        
        Type(String name) {
            _name = name;
        }
        
        private String _name;
        public String toString() {
            return _name;
        }
        
        /**
         * Unlike OnEventOverlayBinding.Type, matching is case-sensitive: "sequence" parses, but
         * "Sequence" and null throw IllegalArgumentException.
         */
        public static Type fromString(String str) {
            if (str != null) {
                for (Type type : Type.values()) {
                    if (str.equals(type.toString())) {
                        return type;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown group type");
        }
    }

    public Type type;
    /**
     * The constructor does not create this list, so it stays null until assigned.
     */
    public List<BaseOverlayAction> actions;
    
    public OverlayActionGroup(Type newType)
    {
        type = newType;
    }
    
}
