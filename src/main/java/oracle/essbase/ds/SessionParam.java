/*
 * Holds the paging state of one CSV result stream: the page size, the current row offset, the
 * query with its parameter map, and the CSV format each page is written with. Every field except
 * the offset is fixed when the object is built, so the query and format cannot drift between pages
 * of one stream.
 */
package oracle.essbase.ds;

import java.util.Map;

import org.apache.commons.csv.CSVFormat;

/**
 * Paging state of a CSV result stream, kept in the session under the stream id.
 */
public class SessionParam {

    private final Integer pageSize;
    /**
     * The only field that can change after construction, through setOffset.
     */
    private int offset;
    private final String query;
    private final Map<String, Object> paramMap;
    private final CSVFormat csvFileFormat;

    public SessionParam(Integer pageSize, int offset, String query, Map<String, Object> paramMap,
                        CSVFormat csvFileFormat) {
        this.pageSize = pageSize;
        this.offset = offset;
        this.query = query;
        this.paramMap = paramMap;
        this.csvFileFormat = csvFileFormat;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public CSVFormat getCsvFileFormat() {
        return csvFileFormat;
    }
}
