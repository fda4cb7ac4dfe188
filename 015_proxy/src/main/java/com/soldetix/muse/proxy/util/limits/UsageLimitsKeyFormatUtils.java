package com.soldetix.muse.proxy.util.limits;

import java.io.IOException;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class UsageLimitsKeyFormatUtils {

    /**
     * Excel CSV with ';' as delimiter. Values containing ';', quotes or line breaks are quoted, so
     * parseKey can split them back apart.
     */
    private static CSVFormat csvFormat = CSVFormat.EXCEL.withDelimiter(';');

    /**
     * Generate a key formatted with {@link #csvFormat}.
     * 
     * @param parametersForKey the parameters used to generate the key.
     * @return the key associated to the set of parameters.
     */
    public static String generateKey(Object... parametersForKey) {
        return csvFormat.format(parametersForKey);
    }

    /**
     * Inverse of generateKey: "app;r1;bob" gives {"app", "r1", "bob"}. Returns null for a null or
     * blank key, a parse error, or input that is not exactly one record.
     */
    public static String[] parseKey(String key) {
        String[] resultedParams = null;
        if ((key != null) && (!key.trim().isEmpty())) {
            try {
                CSVParser csvParser = CSVParser.parse(key, csvFormat);
                List<CSVRecord> csvRecords = csvParser.getRecords();
                // A key with an unquoted line break parses into several records and is rejected.
                if ((csvRecords != null) && (csvRecords.size() == 1)) {
                    CSVRecord csvRecord = csvRecords.get(0);
                    int csvRecordSize = csvRecord.size();
                    if ((csvRecord != null) && (csvRecordSize > 0)) {
                        resultedParams = new String[csvRecordSize];
                        for (int i = 0; i < csvRecordSize; i++) {
                            resultedParams[i] = csvRecord.get(i);
                        }
                    }
                }
            } catch (IOException e) {
                // don't need to handle this exception
            }
        }
        return resultedParams;
    }
}
