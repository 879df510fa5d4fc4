/*
 * A source that is consumed in parts until hasMoreData returns false.
 */
package ru.pelraro.util.log.logger.data;

public interface Data {
    public DataPart getNextDataPart();

    public boolean hasMoreData();
}
