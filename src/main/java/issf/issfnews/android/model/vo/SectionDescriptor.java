/*
 * Names a section and keeps its server version; both start as null.
 */
package issf.issfnews.android.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
    public String name = null;
    public Integer serverVersion = null;
}
