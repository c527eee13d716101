// Stand-in for the platform's WorkspaceUtil: a local file geodatabase chosen by extension; xls/xlsx/csv are
// staged in a temporary GeoPackage and written when the workspace closes.
package com.garralin.adf.dms.common.gis;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.gpkg.GpkgWorkspace;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspaceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class WorkspaceUtil {
    private WorkspaceUtil() {
    }

    /** By extension: .xls/.xlsx (a sheet per table), .csv (UTF-8), .gpkg, .gdb; null for others. */
    public static IFeatureWorkspace createLocalFileGeodatabase(String path) {
        String ext = FileUtil.getExtension(path).toLowerCase();
        switch (ext) {
            case ".gpkg":
                return new OgrWorkspaceFactory().createGeoPackageWorkspace(path);
            case ".gdb":
                return new OgrWorkspaceFactory().createFileGDBWorkspace(path);
            case ".xls":
            case ".xlsx":
            case ".csv":
                break;
            default:
                return null;
        }
        File staging = new File(GpkgWorkspace.stagingPath());
        return new GpkgWorkspace(staging.getPath(), null) {
            @Override
            public void close() {
                try {
                    if (ext.equals(".csv")) {
                        writeCsv(path, this);
                    } else {
                        writeExcel(path, ext, this);
                    }
                } finally {
                    super.close();
                    staging.delete();
                }
            }
        };
    }

    private static void writeExcel(String path, String ext, GpkgWorkspace workspace) {
        ExcelUtil.registerConverter();
        try (ExcelWriter writer = EasyExcel.write(path).excelType(ext.equals(".xls") ? ExcelTypeEnum.XLS : ExcelTypeEnum.XLSX).build()) {
            List<String> names = workspace.getTableNames();
            for (int i = 0; i < names.size(); i++) {
                List<List<Object>> rows = rows(workspace.openTable(names.get(i)));
                List<List<String>> head = rows.remove(0).stream().map(h -> List.of(h.toString())).collect(Collectors.toList());
                writer.write(rows, EasyExcel.writerSheet(i, names.get(i)).head(head).build());
            }
        }
    }

    private static void writeCsv(String path, GpkgWorkspace workspace) {
        try (Writer writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
            for (String name : workspace.getTableNames()) {
                for (List<Object> row : rows(workspace.openTable(name))) {
                    writer.write(row.stream().map(v -> {
                        String text = v == null ? "" : v.toString();
                        return text.matches("(?s).*[,\"\\r\\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
                    }).collect(Collectors.joining(",")) + "\r\n");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The header row (field names, the OID left out) and the rows of a table; geometries as WKT. */
    private static List<List<Object>> rows(ITable table) {
        List<Integer> columns = new ArrayList<>();
        List<List<Object>> rows = new ArrayList<>();
        List<Object> head = new ArrayList<>();
        for (int i = 0; i < table.getFields().getFieldCount(); i++) {
            IField field = table.getFields().getField(i);
            if (field.getFieldType() != FieldType.OID) {
                columns.add(i);
                head.add(field.getName());
            }
        }
        rows.add(head);
        ICursor cursor = table.searchRow(null);
        try {
            for (IRow row = cursor.nextRow(); row != null; row = cursor.nextRow()) {
                List<Object> values = new ArrayList<>();
                for (int i : columns) {
                    Object value = row.getValue(i);
                    values.add(value instanceof IGeometry ? ((IGeometry) value).toWkt() : value);
                }
                rows.add(values);
            }
        } finally {
            cursor.release();
        }
        return rows;
    }
}
