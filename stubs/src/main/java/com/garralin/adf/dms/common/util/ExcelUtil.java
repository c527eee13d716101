// Stand-in for the platform's ExcelUtil: EasyExcel writes the values of any kind a row holds as text.
package com.garralin.adf.dms.common.util;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ConverterKeyBuild;
import com.alibaba.excel.converters.DefaultConverterLoader;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public final class ExcelUtil {
    private static final Converter<Object> TEXT = new Converter<Object>() {
        @Override
        public WriteCellData<?> convertToExcelData(WriteConverterContext<Object> context) {
            return new WriteCellData<>(String.valueOf(context.getValue()));
        }
    };

    private ExcelUtil() {
    }

    public static void registerConverter() {
        for (Class<?> type : new Class<?>[]{Integer.class, Long.class, Short.class, Byte.class, Double.class, Float.class,
                BigDecimal.class, BigInteger.class, Boolean.class, Date.class}) {
            DefaultConverterLoader.loadDefaultWriteConverter().put(ConverterKeyBuild.buildKey(type), TEXT);
        }
    }
}
