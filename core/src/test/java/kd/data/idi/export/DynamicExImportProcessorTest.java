/*
 * Tests DynamicExImportProcessor.executeSave through a subclass that supplies the import list and
 * pre-fills dynMaps with schema 901 under the key "schema". Each import names a dynMaps key, a
 * target entity, a display name and a flag. On save the versions of the saved schema are reset. A
 * failed save raises an error that starts with the import's name.
 */
package kd.data.idi.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.StandIn;

class DynamicExImportProcessorTest {

    /** A caller's processor: the imported schema 901 under the key "schema", saved to the entity given. */
    private static DynamicExImportProcessor processor(List<DynamicExImport> imports) {
        // The pk array passed in is 901. setExImportList is overridden to append the given imports
        // to the list the processor hands it.
        DynamicExImportProcessor processor = new DynamicExImportProcessor(new Object[]{901L}) {
            @Override
            protected void setExImportList(List<DynamicExImport> exList) {
                exList.addAll(imports);
            }
        };
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(901L, "idi_schema");
        // dynMaps maps an import key to objects keyed by primary key, so the import keyed "schema"
        // finds the loaded row.
        processor.dynMaps.put("schema", Collections.singletonMap(schema.getPkValue(), schema));
        return processor;
    }

    @Test
    void savesTheFirstImportedEntryWithDataResettingItsVersions() {
        StandIn.boot("helpers.json");
        // The first import has its flag false and the second names a key with nothing in dynMaps,
        // so only the third is saved, to idi_schema.
        OperationResult result = processor(Arrays.asList(
                new DynamicExImport("schema", "idi_nosuch", "跳过", false),
                new DynamicExImport("other", "idi_nosuch", "无数据", true),
                new DynamicExImport("schema", "idi_schema", "方案", true))).executeSave();
        assertEquals(Collections.singletonList(901L), result.getSuccessPkIds());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(901L, "idi_schema");
        // maxversion and executeversion are reset to -1 and currentversion cleared, as on a fresh
        // schema.
        assertEquals(-1, saved.getInt("maxversion"));
        assertEquals(-1, saved.getInt("executeversion"));
        assertNull(saved.get("currentversion"));
    }

    @Test
    void aFailedSaveNamesTheImport() {
        StandIn.boot("helpers.json");
        DynamicExImportProcessor processor = processor(Collections.singletonList(new DynamicExImport("schema", "idi_nosuch", "方案", true)));
        // The save into idi_nosuch fails, and the message starts with the import's name followed
        // by a colon and the fixed save-failure text.
        KDBizException failed = assertThrows(KDBizException.class, processor::executeSave);
        assertTrue(failed.getMessage().startsWith("方案:保存数据失败，"), failed.getMessage());
        // The stored schema still has maxversion 3, so nothing was written.
        assertEquals(3, BusinessDataServiceHelper.loadSingle(901L, "idi_schema").getInt("maxversion"));
    }
}
