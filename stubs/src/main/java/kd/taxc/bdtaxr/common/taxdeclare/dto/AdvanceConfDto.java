// Replacement of the base tax module: the advanced settings of a rule's data-source row (config JSON, data type, VAT rate, exchange rates).
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class AdvanceConfDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String advancedConfJson;
    private final String dataType;
    private final BigDecimal vatRate;
    private String convertExrateJson;

    public AdvanceConfDto(String advancedConfJson, String dataType, BigDecimal vatRate) {
        this.advancedConfJson = advancedConfJson;
        this.dataType = dataType;
        this.vatRate = vatRate;
    }

    public String getAdvancedConfJson() {
        return advancedConfJson;
    }

    public String getDataType() {
        return dataType;
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    public String getConvertExrateJson() {
        return convertExrateJson;
    }

    public void setConvertExrateJson(String convertExrateJson) {
        this.convertExrateJson = convertExrateJson;
    }
}
