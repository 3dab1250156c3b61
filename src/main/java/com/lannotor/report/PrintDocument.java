/*
 * Builds one printable HTML page for a report. Callers set the public fields (company, customer,
 * vehicle, device, situation type, include flags and data sets) and then call toHTML. toHTML
 * joins, in order, the CSS asset, an optional company header, the title, an optional vehicle block
 * and a body rendered from the DataSet list. The body turns each DataItem into markup by its
 * DataItemType, with DataItemTypeInfo giving each tabular type's CSS class and required column
 * count. device must be set before toHTML whenever includeCustomer is true, because the vehicle
 * block reads its serial number.
 */
package com.lannotor.report;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import com.lannotor.BaseTools;
import com.lannotor.Common;
import com.lannotor.DeviceInfo;
import com.lannotor.doloff.R;
import com.lannotor.erp.Company;
import com.lannotor.erp.Customer;
import com.lannotor.erp.Vehicle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PrintDocument {
    private final Context context;
    /**
     * Selects the report title in genHtml_reportHeader.
     */
    public ReportSituationType situationType;
    /**
     * These two flags gate the company header and the customer/vehicle block in toHTML.
     */
    public boolean includeCompany;
    public boolean includeCustomer;
    /**
     * A null company, customer or vehicle is replaced with an empty object when its section is
     * rendered.
     */
    public Company company;
    public Customer customer;
    public Vehicle vehicle;
    public DeviceInfo device;
    public String repairOrder = "";
    /**
     * Printed as the test date; defaults to the time this object was created.
     */
    public Date datetime = new Date();
    /**
     * Rendered in list order by genHtml_content. An empty list prints NO DATA.
     */
    public List<DataSet> data = new ArrayList<DataSet>();

    public PrintDocument(Context context) {
        this.context = context;
    }

    public String toHTML() {
        // The sections always appear in this fixed order: style, optional company header, title,
        // optional vehicle block, content.
        return String.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"><style type=\"text/css\">%s</style></head><body>%s%s%s%s</body></html>",
                genHTML_css(),
                (includeCompany) ? genHtml_pageHeader() : "",
                genHtml_reportHeader(),
                (includeCustomer) ? genHtml_vMeta() : "",
                genHtml_content());
    }

    private String genHTML_css() {
        String css = "";
        try {
            // Lines are joined without newline characters. Because css is assigned only after the
            // whole file is read, any IOException leaves the style empty.
            InputStream is = context.getAssets().open("www/ui/css/dol.print.css");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            is.close();

            css = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return css;
    }

    private String genHtml_pageHeader() {
        Resources r = context.getResources();
        StringBuilder result = new StringBuilder();
        if (company == null) company = new Company();
        result.append("<table class=\"uTable\" id=\"pHeader\"><tbody><tr>");
        {
            result.append("<td class=\"info\">");
            // Each line is printed only when it is non-empty, and it is HTML-escaped. The fax
            // number is not printed.
            if (company.name.length() > 0) {
                result.append(String.format("<div class=\"title\">%s</div>",
                        Html.escapeHtml(company.name)));
            }
            if (company.address.length() > 0) {
                result.append(String.format("<div>%s</div>",
                        Html.escapeHtml(company.address)));
            }
            if (company.telephone.length() > 0)
                result.append(String.format("<div>%s</div>", Html.escapeHtml(company.telephone)));
            if (company.website.length() > 0)
                result.append(String.format("<div>%s</div>", Html.escapeHtml(company.website)));
            if (company.e_mail.length() > 0)
                result.append(String.format("<div>%s</div>", Html.escapeHtml(company.e_mail)));
            result.append("</td>");
        }
        result.append("</tr></tbody></table>");
        return result.toString();
    }

    private String genHtml_reportHeader() {
        // Default title id, replaced for PRE_SCAN or POST_SCAN. The text is looked up by id and
        // upper-cased in the default locale.
        String titleID = "01131";
        if (situationType == ReportSituationType.PRE_SCAN) {
            titleID = "01132";
        } else if (situationType == ReportSituationType.POST_SCAN) {
            titleID = "01133";
        }
        return String.format("<div id=\"rHeader\"class=\"title\">%s</div>", Common.getLangTxtById(titleID).toUpperCase(Locale.getDefault()));
    }

    private String genHtml_vMeta() {
        Resources r = context.getResources();
        if (customer == null) customer = new Customer();
        if (vehicle == null) vehicle = new Vehicle();
        // Lays out two columns of four label-and-value pairs. Vehicle values, repair order and
        // plate are escaped, while labels from Common.getLangTxtById are inserted as returned. The
        // serial shows only the last five characters of device.sn, so "A1234567890" prints
        // "67890". The date uses the pattern yyyy-MM-dd HH:mm:ss.
        return String.format("<div id=\"vMeta\"><div class=\"sHeader\"><table class=\"uTable\"><tbody><tr><td>%s</td></tr></tbody></table></div>" +
                        "<div class=\"sContent\"><table class=\"uTable\"><tbody><tr><td><div>%s: %s</div><div>%s: %s</div><div>%s: %s</div><div>%s: %s</div></td>" +
                        "<td><div>%s: %s</div><div>%s: %s</div><div>%s: %s</div><div>%s: %s</div></td></tr></tbody></table></div></div>",
                r.getString(R.string.print_col_vmeta_veh),
                Common.getLangTxtById("00701"),
                Html.escapeHtml(vehicle.make),
                Common.getLangTxtById("00702"),
                Html.escapeHtml(vehicle.model),
                Common.getLangTxtById("00715"),
                Html.escapeHtml(vehicle.vin),
                Common.getLangTxtById("00714"),
                Html.escapeHtml(vehicle.mileage),

                "iSCAN-e S/N",
                device.sn.substring(device.sn.length() - 5),
                Common.getLangTxtById("01141"),
                Html.escapeHtml(repairOrder),
                Common.getLangTxtById("01602"),
                Html.escapeHtml(vehicle.plateno),
                Html.escapeHtml(r.getString(R.string.print_col_test_date)),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(datetime)
        );
    }

    private String genHtml_content() {
        Resources r = context.getResources();
        StringBuilder result = new StringBuilder();
        if (data.size() > 0) {
            // Holds each type's CSS class and expected column count. HTML, TEXT and PAGEBREAK have
            // no entry, and their branches never read it.
            Map<DataItemType, DataItemTypeInfo> dataItemsTypeInfo = new HashMap<>();
            dataItemsTypeInfo.put(DataItemType.IMAGE, new DataItemTypeInfo("type_img", 0));
            dataItemsTypeInfo.put(DataItemType.ITEM, new DataItemTypeInfo("type_item", 1));
            dataItemsTypeInfo.put(DataItemType.FC, new DataItemTypeInfo("type_fc", 2));
            dataItemsTypeInfo.put(DataItemType.KV, new DataItemTypeInfo("type_kv", 2));
            dataItemsTypeInfo.put(DataItemType.DS, new DataItemTypeInfo("type_ds", 3));

            for (DataSet ds : data) {
                StringBuilder sd = new StringBuilder();
                // A set may have a title, content, both or neither. A set with neither adds
                // nothing to the page.
                if (ds.title != null) {
                    sd.append(String.format("<div class=\"sHeader\"><table class=\"uTable\"><tbody><tr><td>%s</td></tr></tbody></table></div>", BaseTools.toHTMLFormat(ds.title)));
                }
                if (ds.data != null && ds.data.size() > 0) {
                    StringBuilder sc = new StringBuilder();
                    String openTag = "";
                    String closeTag = "";
                    // Each set starts in its base table class. ds.type must be non-null here.
                    String tableClass = (ds.type.equals(DataSetType.SHORTTEST)) ? "stTable" : "uTable";

                    for (DataItem data : ds.data) {
                        // Items with null data are skipped entirely, which is why the PAGEBREAK
                        // constructor sets data to an empty string.
                        if (data.data != null) {
                            DataItemTypeInfo dit = dataItemsTypeInfo.get(data.type);
                            switch (data.type) {
                                case IMAGE:
                                    // IMAGE data must be a File. The decoded bitmap is re-encoded
                                    // as PNG at quality 100 and embedded as a base64 data URI.
                                    Bitmap b = BitmapFactory.decodeFile(((File) data.data).getAbsolutePath());
                                    sc.append(String.format("<div class=\"%s\"><img src=\"data:image/%s;base64,%s\"></div>",
                                            dit.CSS_class,
                                            "png",
                                            BaseTools.encodeToBase64(b, Bitmap.CompressFormat.PNG, 100)
                                    ));
                                    break;
                                case HTML:
                                    // HTML data is inserted as it is, without escaping.
                                    sc.append((String) data.data);
                                    break;
                                case PAGEBREAK:
                                    sc.append("<p class=\"pagebreak\"></p>");
                                    break;
                                case TEXT:
                                    sc.append(String.format("<p>%s</p>", BaseTools.toHTMLFormat((String) data.data)));
                                    break;
                                case ITEM:
                                case FC:
                                case KV:
                                case DS:
                                    // Tabular types carry a String[] of cell texts, with cell_no
                                    // and rTable given as Strings.
                                    String[] cols = (String[]) data.data;
                                    if (cols != null && cols.length > 0) {
                                        String cell_no = (String) data.cell_no;

                                        StringBuilder sem = new StringBuilder();
                                        String rTable = (String) data.rTable;
                                        // Decides whether a cell-number column is emitted. It
                                        // stays 1 in ordinary tables, so the column is always
                                        // added there. It is 2 for the item that opens a row
                                        // group, and for later items inside a group it becomes
                                        // cell_no's length, so an empty cell_no drops the column.
                                        int cell_no_int = 1;
                                        // rTable "0" opens a row-group table in which each cell
                                        // wraps one item table. The group state (tableClass
                                        // cTable, openTag and closeTag) persists across the
                                        // following items until an item with rTable "1". For
                                        // example, items with rTable "0", "" and "1" give one
                                        // rTable row holding three td cells.
                                        if (rTable.equals("0")) {
                                            tableClass = "cTable";
                                            sc.append("<table class=\"rTable\"><tbody><tr>");
                                            closeTag = "</td>";
                                            cell_no_int = 2;
                                        }
                                        if (tableClass.equals("cTable")) {
                                            // Each grouped item gets its own td, styled from its
                                            // style field.
                                            openTag = String.format("<td style=\"%s\">", data.style);
                                            if (cell_no_int == 1) cell_no_int = cell_no.length();
                                        }

                                        if (cell_no_int > 0) {
                                            sem.append(String.format("<td class=\"cell_no\">%s</td>", cell_no));
                                        }
                                        for (String str : cols) {
                                            sem.append(String.format("<td>%s</td>", BaseTools.toHTMLFormat(str)));
                                        }
                                        // The item table has both tableClass and the type's CSS
                                        // class. When the number of cols differs from ColumnNum,
                                        // the row becomes one format-error cell spanning
                                        // ColumnNum; a KV item with three strings, for example,
                                        // shows the error across 2 columns. The cell-number cell
                                        // is not counted in ColumnNum.
                                        sc.append(String.format("%s<table class=\"%s %s\"><tbody><tr>%s</tr></tbody></table>%s",
                                                openTag,
                                                tableClass,
                                                dit.CSS_class,
                                                (cols.length == dit.ColumnNum)
                                                        ? sem.toString()
                                                        : String.format("<td colspan=\"%d\">%s</td>", dit.ColumnNum, r.getString(R.string.txt_format_error)),
                                                closeTag
                                        ));

                                        // rTable "1" closes the group after its own item is
                                        // rendered, restoring the set's base table class and
                                        // clearing the wrap tags.
                                        if (rTable.equals("1")) {
                                            tableClass = (ds.type.equals(DataSetType.SHORTTEST)) ? "stTable" : "uTable";
                                            openTag = "";
                                            closeTag = "";
                                            sc.append("</tr></tbody></table>");
                                        }
                                    } else {
                                        // A null or empty cols array prints an empty one-cell
                                        // table.
                                        sc.append("<table class=\"uTable\"><tbody><tr><td></td></tr></tbody></table>");
                                    }
                                    break;
                                case UNKNOWN:// nothing to do
                                default:
                                    break;
                            }
                        }
                    }
                    // Only sets that produced markup get a content wrapper.
                    if (sc.length() > 0) sd.append(String.format("<div class=\"sContent\">%s</div>", sc.toString()));
                }
                if (sd.length() > 0) {
                    result.append(sd.toString());
                }
            }
        } else {
            result.append("<div>NO DATA</div>");
        }
        return result.toString();
    }
}
