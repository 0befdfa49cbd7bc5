/*
 * Registers named jobs that drive the FGPTAS attachment service and the attachment field helpers
 * from command-line arguments. Each job parses its strings into the parameter objects the service
 * takes, setting only the fields it uses and leaving the rest null. It returns the service's
 * answer, or a map built from it, for printing. The catalogue job builds a field tree from dotted
 * names, lets the helper sync it, then reads back the virtual entity type made from the non-table
 * fields.
 */
package kd.data.idi.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.dataconverter.IDIAttachmentResultMarkdownDataConvert;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.util.AttachmentFieldHelper;

/**
 * The jobs of the attachment services (example/data/attachments.json holds data for them). Each
 * plays the part of the platform code that calls the service: the audit engine's attachment rule,
 * the template designer, the AI consumer of the Markdown.
 */
class AttachmentJobs {

    static void register(Map<String, Function<String[], Object>> jobs) {
        // attachments <billId> <billType> [decrypt]
        jobs.put("attachments", a -> service().queryAttachmentInfo(Long.valueOf(a[0]), a[1], a.length > 2 && Boolean.parseBoolean(a[2])));
        // attachment-fields [templateNumber...]: the templates configured on the rule, by number
        jobs.put("attachment-fields", a -> {
            // Only the check method and, below, the templates are set on the parameter.
            AIParam param = new AIParam(CheckMethodEnum.FGPTAS, null, null, null, null, null, null, null, null);
            // copyOfRange over the whole array passes every argument as a template number; with no
            // arguments the service gets an empty array.
            param.setFgptasTemplates(configs(Arrays.copyOfRange(a, 0, a.length)));
            return service().queryTemplateField(param);
        });
        // attachment-recognize <billId> <templateId:templateNumber>...: the recognition of the bill's files by the templates
        jobs.put("attachment-recognize", a -> {
            List<StandardBaseDataConfig> templates = new ArrayList<>();
            // Arguments start at index 1 because a[0] is the bill id.
            for (int i = 1; i < a.length; i++) {
                // Each argument is id:number, so "801:invoice-tpl" gives a config with id 801 and
                // number invoice-tpl.
                String[] idAndNumber = a[i].split(":");
                templates.add(new StandardBaseDataConfig(Long.valueOf(idAndNumber[0]), idAndNumber[1]));
            }
            AIRecognizerParam param = new AIRecognizerParam(CheckMethodEnum.FGPTAS, null, null, null, null, null, null, null, null,
                    null, null, null, null, null);
            param.setFgptasTemplates(templates.toArray(new StandardBaseDataConfig[0]));
            param.setBillId(Long.valueOf(a[0]));
            return service().recognizer(param);
        });
        // attachment-catalogue <templateNumber> <field[:type]>...: the designer's fields of a template
        // ("table.column" is a column of a table), synced into the catalogue, and the virtual entity
        jobs.put("attachment-catalogue", a -> {
            // The template is looked up by its number, which is also the key of the returned map.
            AITemplate template = AttachmentFieldHelper.queryGPTTemplateById(configs(a[0])).get(a[0]);
            Map<String, AttachmentField> fields = new LinkedHashMap<>();
            for (int i = 1; i < a.length; i++) {
                String[] nameAndType = a[i].split(":");
                // A dotted name such as "items.price" gives path [items, price]: the table field
                // items is created once by computeIfAbsent and reused for its other columns, while
                // a plain name has no table.
                String[] path = nameAndType[0].split("\\.");
                AttachmentField table = path.length > 1
                        ? fields.computeIfAbsent(path[0], name -> new AttachmentField(name, name, true, template)) : null;
                String name = path[path.length - 1];
                // The field's own name is the last path part; its type is the text after ':', or
                // text when none is given.
                fields.put(nameAndType[0], new AttachmentField(name, name, false, template, table, nameAndType.length > 1 ? nameAndType[1] : "text"));
            }
            List<AttachmentField> fieldList = new ArrayList<>(fields.values());
            Map<String, Object> result = new LinkedHashMap<>();
            // processField syncs the list into the catalogue, and its return value is reported
            // under "deleted".
            result.put("deleted", AttachmentFieldHelper.processField(fieldList, template));
            result.put("fields", fieldList.stream().map(f -> f.getFullDisplayName() + " = " + f.getFullName()).collect(Collectors.toList()));
            // Only non-table fields go into the virtual entity type.
            List<AttachmentField> typed = fieldList.stream().filter(f -> !f.isTable()).collect(Collectors.toList());
            MainEntityType entityType = AttachmentFieldHelper.createAttachmentEntityType(Collections.singletonMap(template, typed));
            List<Map<String, Object>> properties = new ArrayList<>();
            // Every property is cast to FieldProp and listed with name, alias, display name, class
            // name and compare group, under the entity's name.
            for (IDataEntityProperty property : entityType.getProperties()) {
                FieldProp prop = (FieldProp) property;
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("name", prop.getName());
                map.put("alias", prop.getAlias());
                map.put("displayName", prop.getDisplayName().getLocaleValue());
                map.put("type", prop.getClass().getSimpleName());
                map.put("compareGroupID", prop.getCompareGroupID());
                properties.add(map);
            }
            result.put(entityType.getName(), properties);
            return result;
        });
        // attachment-group <groupId>: a catalogue group (custom template) and its fields
        jobs.put("attachment-group", a -> {
            Map<String, Object> result = new LinkedHashMap<>();
            // The group id is parsed twice, once for the query list and once as the key of the
            // returned map.
            result.put("template", AttachmentFieldHelper.queryLcTemplateById(Collections.singletonList(Long.valueOf(a[0]))).get(Long.valueOf(a[0])));
            result.put("fields", AttachmentFieldHelper.queryLcTemplateAndField(Long.valueOf(a[0])).stream()
                    .map(f -> f.getDisplayName() + " = " + f.getFullName()).collect(Collectors.toList()));
            return result;
        });
        // attachment-markdown <billId> <billType>
        jobs.put("attachment-markdown", a -> new IDIAttachmentResultMarkdownDataConvert().convertObject(Long.valueOf(a[0]), a[1]));
    }

    /**
     * Each job fetches the FGPTAS service from the factory when it runs.
     */
    private static IAttachmentService service() {
        return AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.FGPTAS);
    }

    /** Template configurations as a rule saves them: the number (the id of another environment is not needed). */
    private static StandardBaseDataConfig[] configs(String... numbers) {
        return Arrays.stream(numbers).map(number -> new StandardBaseDataConfig(null, number)).toArray(StandardBaseDataConfig[]::new);
    }
}
