// Replacement of the base tax module: writes an export workbook from a template and data, returns its address.
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The workbook is an Excel 2003 XML spreadsheet (one file, no zip). Template format chosen here:
 * a JSON object from sheet key ("sheet1", ...) to rows, each row an array of cell texts in which
 * ${key} is replaced by the data value. A table "prefix#n" appends to sheet n one row per row
 * number found in the data keys prefix_row_field, a column per field. Sheets are named by
 * sheetNames (else by their key); sheets in hiddenSheets are hidden. The file goes to the
 * temporary directory and its file: URL is returned.
 */
public class ExcelUtils {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public static String createExcelFile(Map<String, String> data, String template, String fileName, List<String> tables,
                                         Map<String, String> sheetNames, List<String> hiddenSheets) {
        Map<String, List<List<String>>> sheets = new TreeMap<>();
        JSONObject json = template == null || template.trim().isEmpty() ? new JSONObject() : JSON.parseObject(template);
        for (String sheet : json.keySet()) {
            List<List<String>> rows = sheets.computeIfAbsent(sheet, k -> new ArrayList<>());
            JSONArray tRows = json.getJSONArray(sheet);
            for (int i = 0; i < tRows.size(); i++) {
                List<String> row = new ArrayList<>();
                for (Object cell : tRows.getJSONArray(i)) {
                    row.add(fill(String.valueOf(cell), data));
                }
                rows.add(row);
            }
        }
        for (String table : tables) {
            String[] parts = table.split("#");
            List<List<String>> rows = sheets.computeIfAbsent("sheet" + parts[1], k -> new ArrayList<>());
            rows.addAll(tableRows(parts[0] + "_", data));
        }
        for (String sheet : sheetNames.keySet()) {
            sheets.computeIfAbsent(sheet, k -> new ArrayList<>());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" ")
                .append("xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\" ")
                .append("xmlns:x=\"urn:schemas-microsoft-com:office:excel\">\n");
        for (Map.Entry<String, List<List<String>>> sheet : sheets.entrySet()) {
            String name = sheetNames.getOrDefault(sheet.getKey(), sheet.getKey());
            xml.append("<Worksheet ss:Name=\"").append(escape(name)).append("\"><Table>\n");
            for (List<String> row : sheet.getValue()) {
                xml.append("<Row>");
                for (String cell : row) {
                    xml.append("<Cell><Data ss:Type=\"String\">").append(escape(cell)).append("</Data></Cell>");
                }
                xml.append("</Row>\n");
            }
            xml.append("</Table>");
            if (hiddenSheets != null && hiddenSheets.contains(sheet.getKey())) {
                xml.append("<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\"><Visible>SheetHidden</Visible></WorksheetOptions>");
            }
            xml.append("</Worksheet>\n");
        }
        xml.append("</Workbook>\n");
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "taxc-export");
            dir.mkdirs();
            File file = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xls");
            Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
            return file.toURI().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String fill(String cell, Map<String, String> data) {
        Matcher m = PLACEHOLDER.matcher(cell);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = data.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Rows of data keys prefix_row_field: by row number, fields in the order first seen. */
    private static List<List<String>> tableRows(String prefix, Map<String, String> data) {
        Map<Integer, Map<String, String>> byRow = new TreeMap<>();
        List<String> fields = new ArrayList<>();
        Pattern key = Pattern.compile(Pattern.quote(prefix) + "(\\d+)_(.+)");
        for (Map.Entry<String, String> e : new TreeMap<>(data).entrySet()) {
            Matcher m = key.matcher(e.getKey());
            if (m.matches()) {
                byRow.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
                if (!fields.contains(m.group(2))) {
                    fields.add(m.group(2));
                }
            }
        }
        List<List<String>> rows = new ArrayList<>();
        for (Map<String, String> values : byRow.values()) {
            List<String> row = new ArrayList<>();
            for (String f : fields) {
                row.add(values.getOrDefault(f, ""));
            }
            rows.add(row);
        }
        return rows;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
