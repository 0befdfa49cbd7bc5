/*
 * Keeps the entity identifiers, license ids and rule-repository keys that this program shares with
 * entities outside its idi_ range, as static constants with no behaviour.
 */
package kd.data.idi.constant;

public class IDIExternalConstants {

    public static final String EN_FGPTAS_RULE_REPO = "fgptas_rule_repo";

    public static final String EN_FGPTAS_ATTACHTEMPLATE = "fgptas_attachtemplate";

    public static final String EN_FGPTAS_AUDIT_INIT = "fgptas_audit_init";

    public static final String EN_GAI_PROMPT = "gai_prompt";

    public static final String EN_FGPTAS_DECISION = "fgptas_decision";

    public static final String EN_FGPTAS_MODAL_PRE_NEW = "fgptas_modal_pre_new";


    /**
     * All three license ids are long. The first is a small literal widened to long, while the
     * other two need the L suffix because they are beyond the int range.
     */
    public static final long LICENSE_FGPTASID = 618;

    public static final long LICENSE_FGPTASID_XK = 2396012194656459776L;

    public static final long LICENSE_AIID = 2026183729222894592L;

    public static final String KEY_RULEREPO_RULE_MAPPING = "rule_mapping";
    public static final String KEY_RULEREPO_ENTITY = "entity";
    public static final String KEY_RULEREPO_TYPE = "type";

    public static final String KEY_RULEREPO_TYPE_TEMPLATE = "template";
}
