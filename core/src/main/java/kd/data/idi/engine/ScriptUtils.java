/*
 * Scans a condition script character by character, without a JavaScript parser, into Reference
 * chains such as bill.entry[0].qty. references skips strings, comments and numbers, and records
 * each chain's segment names, end offsets and bracket texts. getEntries and
 * supportEntryPropertyStringIndex then match these chains against the bill metadata through
 * isEntryField. Every Reference keeps offsets into the original text, so rewriting inserts from
 * the last reference backwards to keep earlier offsets correct.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 条件脚本工具：找出脚本引用的单据分录，并把分录字段引用改写为按行访问。
 * 脚本以"单据类型.字段"、"单据类型.分录.字段"引用单据，按行访问写作"单据类型.分录[行号].字段"
 */
public class ScriptUtils {

    /**
     * 脚本引用的单据分录（主单据的直接分录，子分录归入其所在分录）
     *
     * @param entityType 单据元数据
     * @param script 条件脚本
     * @param billTypes 脚本中可以引用的单据类型，只统计其中与entityType同名的引用
     * @return 分录名集合，无分录引用时为空集合
     */
    public static Set<String> getEntries(MainEntityType entityType, String script, String[] billTypes) {
        Set<String> entries = new LinkedHashSet<>(2);
        String billType = entityType.getName();
        boolean referable = false;
        // Nothing is counted unless the metadata's own name is among billTypes; a null billTypes
        // counts as an empty list.
        for (String formId : billTypes == null ? new String[0] : billTypes) {
            referable |= billType.equals(formId);
        }
        if (!referable) {
            return entries;
        }
        for (Reference reference : references(script)) {
            if (isEntryField(entityType, reference)) {
                // The second segment is the entry name, so a field of a subentry is counted under
                // its parent entry.
                entries.add(reference.names.get(1));
            }
        }
        return entries;
    }

    /**
     * 把分录字段引用改写为按指定行访问，如 bill.entry.field 改为 bill.entry[0].field，已带行号的引用不变
     *
     * @param entityType 单据元数据
     * @param script 条件脚本
     * @param index 行号，从0开始
     * @return 改写后的脚本
     */
    public static String supportEntryProperty(DynamicObjectType entityType, String script, int index) {
        return supportEntryPropertyStringIndex(entityType, script, String.valueOf(index));
    }

    /**
     * 把分录字段引用改写为按脚本变量指定的行访问，如 bill.entry.field 改为 bill.entry[i].field
     *
     * @param entityType 单据元数据
     * @param script 条件脚本
     * @param indexVar 行号表达式，一般为循环变量
     * @return 改写后的脚本
     */
    public static String supportEntryPropertyStringIndex(DynamicObjectType entityType, String script, String indexVar) {
        if (script == null || script.isEmpty()) {
            return script;
        }
        StringBuilder result = new StringBuilder(script);
        List<Reference> references = references(script);
        // 从后往前插入，前面引用的位置不受影响
        for (int i = references.size() - 1; i >= 0; i--) {
            Reference reference = references.get(i);
            // Only the entry segment gets an index, inserted at its end offset. With index 2,
            // bill.entry.qty > 0 becomes bill.entry[2].qty > 0, while bill.entry[i].qty is left as
            // it is.
            if (isEntryField(entityType, reference) && reference.indexes.get(1) == null) {
                result.insert(reference.ends.get(1), "[" + indexVar + "]");
            }
        }
        return result.toString();
    }

    /**
     * 引用是否为单据分录（或其子分录）中的字段，如 bill.entry.field
     */
    private static boolean isEntryField(DynamicObjectType entityType, Reference reference) {
        // An entry field needs at least bill.entry.field, so fewer than three segments, or a
        // different root name, never count.
        if (reference.size() < 3 || !entityType.getName().equals(reference.names.get(0))) {
            return false;
        }
        IDataEntityProperty entry = entityType.getProperty(reference.names.get(1));
        // The third segment must be a property of the entry's row type; any other name after the
        // entry does not make an entry field.
        return entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(reference.names.get(2)) != null;
    }

    /**
     * 脚本中的变量引用：以"."相连的标识符链，可带"[...]"行号，字符串和注释中的内容除外。
     * 链末尾紧接"("的标识符是方法调用，不计入链
     */
    static List<Reference> references(String script) {
        List<Reference> references = new ArrayList<>();
        if (script == null) {
            return references;
        }
        int length = script.length();
        int i = 0;
        while (i < length) {
            char c = script.charAt(i);
            // Quoted text is skipped whole, so identifiers inside string literals never become
            // references.
            if (c == '"' || c == '\'') {
                i = skipString(script, i);
            } else if (c == '/' && i + 1 < length && script.charAt(i + 1) == '/') {
                int end = script.indexOf('\n', i);
                i = end < 0 ? length : end;
            } else if (c == '/' && i + 1 < length && script.charAt(i + 1) == '*') {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                Reference reference = new Reference(start);
                // A chain that directly follows a dot belongs to another expression, such as
                // "a".length or f().x. It is still scanned to move past it, but it is not
                // recorded.
                boolean member = previousChar(script, start) == '.';
                while (true) {
                    int nameEnd = identifierEnd(script, i);
                    String name = script.substring(i, nameEnd);
                    i = nameEnd;
                    String index = null;
                    // A bracket right after a name is kept as that segment's index text, including
                    // any nested brackets and strings.
                    if (i < length && script.charAt(i) == '[') {
                        int close = closingBracket(script, i);
                        index = script.substring(i + 1, close);
                        i = close + 1;
                    }
                    // A name followed by ( ends the chain as a method call and is not added as a
                    // segment; for foo(x) the chain is empty and is dropped. A name carrying an
                    // index, as in a[0](x), stays a segment.
                    if (nextNonSpace(script, i) == '(' && index == null) {
                        reference.call = true;
                        break;
                    }
                    reference.add(name, nameEnd, index);
                    // The chain continues only when the dot is immediately followed by an
                    // identifier start, so a space after the dot ends it.
                    if (i + 1 < length && script.charAt(i) == '.' && Character.isJavaIdentifierStart(script.charAt(i + 1))) {
                        i++;
                    } else {
                        break;
                    }
                }
                // end falls after the last segment and its bracket, or after the method name for a
                // call chain.
                reference.end = i;
                // 成员访问（如 "a".length、f().x）不是变量引用
                if (!member && reference.size() > 0) {
                    references.add(reference);
                }
            } else if (Character.isDigit(c)) {
                // A number is consumed together with trailing letters and dots, so the e in 1e3 or
                // the x in 0x1F never starts an identifier.
                while (i < length && (Character.isLetterOrDigit(script.charAt(i)) || script.charAt(i) == '.')) {
                    i++;
                }
            } else {
                i++;
            }
        }
        return references;
    }

    private static int skipString(String script, int start) {
        char quote = script.charAt(start);
        int i = start + 1;
        while (i < script.length() && script.charAt(i) != quote) {
            // A backslash skips the next character, so an escaped quote does not end the string.
            // An unterminated string runs to the end of the script.
            i += script.charAt(i) == '\\' ? 2 : 1;
        }
        return Math.min(i + 1, script.length());
    }

    private static int identifierEnd(String script, int start) {
        // The scan starts after the first character, which the caller has already checked as an
        // identifier start.
        int i = start + 1;
        while (i < script.length() && Character.isJavaIdentifierPart(script.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int closingBracket(String script, int open) {
        int depth = 0;
        // Brackets are counted by depth, skipping strings, so a[b[0]] closes at the outer bracket.
        // When no bracket closes, the position of the script's last character is returned.
        for (int i = open; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '"' || c == '\'') {
                i = skipString(script, i) - 1;
            } else if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return i;
            }
        }
        return script.length() - 1;
    }

    private static char previousChar(String script, int index) {
        int i = index - 1;
        while (i >= 0 && Character.isWhitespace(script.charAt(i))) {
            i--;
        }
        // 0 stands for nothing before the position and never equals '.'.
        return i < 0 ? 0 : script.charAt(i);
    }

    private static char nextNonSpace(String script, int index) {
        int i = index;
        while (i < script.length() && Character.isWhitespace(script.charAt(i))) {
            i++;
        }
        // 0 stands for the end of the script and never equals '('.
        return i < script.length() ? script.charAt(i) : 0;
    }

    /**
     * 一个变量引用：各段名称、各段在脚本中的结束位置及其后的行号表达式
     */
    static class Reference {

        /**
         * Offset of the chain's first character.
         */
        final int start;

        /**
         * Offset just after the whole chain, including the last segment's bracket.
         */
        int end;

        /**
         * 末尾是否为方法调用
         */
        boolean call;

        final List<String> names = new ArrayList<>(3);

        /**
         * For each segment, the offset just after its name and before any bracket; row indexes are
         * inserted here.
         */
        final List<Integer> ends = new ArrayList<>(3);

        /**
         * For each segment, the bracket text without the brackets, or null when the segment has no
         * bracket.
         */
        final List<String> indexes = new ArrayList<>(3);

        Reference(int start) {
            this.start = start;
        }

        void add(String name, int nameEnd, String index) {
            names.add(name);
            ends.add(nameEnd);
            indexes.add(index);
        }

        int size() {
            return names.size();
        }

        /**
         * 去掉行号的路径，如 bill.entry.field
         */
        String path() {
            return String.join(".", names);
        }
    }
}
