/*
 * Writes the rows of a query into a single-sheet Excel workbook with the jxl library. The column
 * names fill row 0 in a bold header style, and the data fills the rows from 1 down. A query
 * failure is returned as message text; workbook and cell errors are thrown.
 */
package net.galbevik.jsql.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExportXLS {
	private DbFactory df = new DbFactory();
	public ExportXLS(DbFactory df) {
		this.df = df;
	}
	public String service(String sqlStr,String filePath) throws Exception {
		WritableWorkbook wwb = null;
		ResultSet rs = null;
		try {
			rs = this.df.getPstmt(sqlStr).executeQuery();
		} catch (Exception e) {
			return new StringBuffer("导出数据出错：")
					.append(e.toString()).toString();
		}
		File xlsFile = new File(filePath);
		// The workbook is only saved to the file by write and close at the end, so an exception
		// before that leaves nothing written.
		wwb = Workbook.createWorkbook(xlsFile);  	
		WritableSheet ws = wwb.createSheet("Sheet1", 0);
		ResultSetMetaData fields = rs.getMetaData();  
		int cols = fields.getColumnCount();  
		for (int i = 0; i < cols; i++) {  
			// Each column is set to a width of 15 characters.
			ws.setColumnView(i, 15);
			Label label = new Label(i, 0, fields.getColumnName(i + 1),format(0));  
			ws.addCell(label);  
		}  
		int row = 1;
		while (rs.next()) {  
			for (int i = 0; i < cols; i++) {  
				Object obj = rs.getObject(i + 1);
				String value = obj == null ? null : String.valueOf(obj);
				// Null values get no cell at all, so they appear as blank cells rather than text.
				if (value != null) {  
					Label label = new Label(i, row, value
							,format(row));  
					ws.addCell(label);  
				}  
			}  
			row++;  
		}  
		wwb.write();  
		wwb.close();  
		return "SUCCESS";
	}
	/**
	 * Row 0 gets a 10-point bold font and every row gets centred vertical alignment with thin
	 * black borders. A new format object is built for each cell. If building it fails, the error
	 * is printed and null may be returned.
	 */
	private WritableCellFormat format(int i) {
		WritableCellFormat format = null;
		try {
			if (i == 0) {
				WritableFont headerFont = new WritableFont(WritableFont.createFont("宋体"), 10, WritableFont.BOLD);
				format = new WritableCellFormat(headerFont);
			} else {
				format = new WritableCellFormat();
			}
			format.setVerticalAlignment(VerticalAlignment.CENTRE);
			format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}
}
