package kd.imc.rim.common.expense.domain;

import java.io.Serializable;

/**
 * A cover of an expense bill: its number, content (base64) and file type (1 pdf, 2 other).
 */
public class ExpenseCoverDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String coverNo;
    /**
     * Decoded with the MIME decoder, so line breaks are allowed. Empty content stores no file and
     * leaves url null.
     */
    private String base64;
    /**
     * ExpenseService names the stored file cover.pdf for 1 and cover.jpg for any other value.
     */
    private Integer fileType;

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }
}
