package oracle.essbase.ds;

import java.util.Map;

import oracle.essbase.ds.constants.ResultTypeEnum;

/**
 * A query to run with {@link DataSourceService#executeQuery(QueryBean)}: the SQL, how the result
 * comes back, the runtime parameters of the data sources, and for CSV results the delimiter, page
 * size and the stream id that keeps paging state between calls.
 */
public class QueryBean {

    private String query;
    private ResultTypeEnum resultType;
    private Map<String, Object> paramMap;
    private Character delimiter;
    private Integer pageSize;
    private String streamId;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ResultTypeEnum getResultType() {
        return resultType;
    }

    public void setResultType(ResultTypeEnum resultType) {
        this.resultType = resultType;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Character getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(Character delimiter) {
        this.delimiter = delimiter;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
