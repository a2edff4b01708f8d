package net.nordarel.agent.common;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class TableFormatter {
    /**
     * Строит таблицу, которую удобно рисовать в случае рядов с разным количеством столбцов в каждом.
     * Строка с ключом "header" является заголовком, остальные строки выводятся отсортированными по ключу.
     *
     * @param table где ключом является идентификатор строки, а значениями - ячейки строки по порядку
     * @return список строк, из которых состоит таблица
     */
    public static List<String> formatTable( Multimap<String, String> table ) {
        //
        // Step 1: Align all rows by the size of the header row
        //
        final Map<Integer, Integer> columnWidths = new TreeMap<>();
        int nColumns = table.get("header").size();
        // приводим все ряды к размеру заголовка
        for (String key : table.keySet()) {
            Collection<String> row = table.get(key);
            int missing = nColumns - row.size();
            for (int j = 0; j < missing; j++) {
                table.put(key, "");
            }
        }

        for (int i = 0; i < nColumns; i++) {
            // вторая проходка, выравнивание по колонкам;
            // проходим все ячейки и исправляем ширину всей колонки так, чтобы туда влезло слово с максимальной длиной
            for (String name : table.keySet()) {
                Collection<String> row = table.get(name);
                if (row.size() <= i)
                    continue;
                String columnTxt = Lists.newArrayList(row).get(i);
                Integer w = columnWidths.computeIfAbsent(i, k -> 0);
                columnWidths.put(i, Integer.max(w, columnTxt.length()));
            }
        }

        //
        // Step 2: Format the text
        //
        final List<String> tf = Lists.newArrayList();
        for (int i = 0; i < nColumns; i++) {
            if (i < 2)
                tf.add(
                        "%-" + columnWidths.get(i) + "s");
            else
                tf.add(
                        "%" + columnWidths.get(i) + "s");
        }
        String tableRowFormat = Joiner.on(" | ").join(tf);
        String header = String.format(tableRowFormat, table.get("header").toArray());
        int totalWidth = header.length();
        List<String> result = Lists.newLinkedList();
        result.add(header);
        result.add(String.format("%" + totalWidth + "s", " ").replace(" ", "-"));
        List<String> rowKeys = Lists.newArrayList(table.keySet());
        Collections.sort(rowKeys);
        for (String rowKey : rowKeys) {
            if (rowKey.equals("header"))
                continue;
            result.add(String.format(tableRowFormat, table.get(rowKey).toArray()));
        }
        return result;
    }

    public static void printTable(Logger log, Multimap<String, String> table ) {
        for (String line : formatTable(table))
            log.info(line);
    }

    public static void printKeyValuePairs(Logger log, Multimap<String, String> table) {
        List<String> titles = Lists.newArrayList(table.get("header"));
        List<String> rowKeys = Lists.newArrayList(table.keySet());
        Collections.sort(rowKeys);
        for (String rowKey : rowKeys) {
            if (rowKey.equals("header"))
                continue;
            StringBuilder sb = new StringBuilder();
            List<String> values = Lists.newArrayList(table.get(rowKey));
            for (int i = 0; i < Math.min(titles.size(), values.size()); i++)
                sb.append(titles.get(i))
                        .append("=")
                        .append(values.get(i))
                        .append(", ");
            log.info(sb.toString());
        }
    }
}
