/*
 * Active Objects entity for table EMBEDDED_VIEW, where each row pairs an application link id with
 * an object id, both required strings. The column name constants feed the Accessor and Mutator
 * annotations, so each getter and setter pair maps to the same column. Preload loads both columns
 * together with the entity, and the "retrieval" index covers the ID.
 */
package vivid.trace.confluence.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

import vivid.polypara.annotation.Constant;

@Indexes({ @Index(methodNames = "getID", name = "retrieval") })
@Preload({ "ALID", "OID" })
@Table(EmbeddedViewAO.TABLE_NAME)
public interface EmbeddedViewAO extends Entity {

    @Constant public static final String TABLE_NAME = "EMBEDDED_VIEW";

    @Constant public static final String APPLICATION_LINK_ID_COLUMN_NAME = "ALID";
    @NotNull
    @Accessor(APPLICATION_LINK_ID_COLUMN_NAME) String getApplicationLinkId();
    @Mutator(APPLICATION_LINK_ID_COLUMN_NAME) void setApplicationLinkId(String id);

    @Constant public static final String OBJECT_ID_COLUMN_NAME = "OID";
    @NotNull
    @Accessor(OBJECT_ID_COLUMN_NAME) String getObjectId();
    @Mutator(OBJECT_ID_COLUMN_NAME) void setObjectId(String objectId);
}
