/*
 * Holds a lookup client's licence details: remaining lookups, client name, licence start and
 * expiry, status and dataset. The constructor turns the two date strings into UK calendars by
 * reading fixed character positions, and toString renders every field as one labelled line, with
 * the values aligned.
 */
package obbebex.client;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class LookUp
{
    /**
     * -1 means no limit, which toString prints as Unlimited.
     */
    private int remainingLookups;
    private String clientName;
    private Calendar licenseFrom;
    private Calendar expirationDate;
    private String status;
    private String dataset;

    public LookUp(int remainingLookups, String clientName, String licenseFrom, String expirationDate, String status, String dataset)
    {
        this.remainingLookups = remainingLookups;
        this.clientName = clientName;
        this.licenseFrom = this.readDate(licenseFrom);
        this.expirationDate = this.readDate(expirationDate);
        this.status = status;
        this.dataset = dataset;
    }

    /**
     * Reads digits at fixed positions: day from characters 1-2, month 4-5, year 7-10, hour 18-19
     * and minute 21-22; other characters are skipped, a string shorter than 23 characters throws
     * StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
     */
    private Calendar readDate(String date)
    {
        int day;
        int month;
        int year;
        int hour;
        int minute;
        Calendar cal;
        
        day = Integer.parseInt(date.substring(1, 3));
        // Calendar months start at 0, so "07" here becomes 6, which Calendar reads as July.
        month = Integer.parseInt(date.substring(4, 6)) - 1;
        year = Integer.parseInt(date.substring(7, 11));
        hour = Integer.parseInt(date.substring(18, 20));
        minute = Integer.parseInt(date.substring(21, 23));
        cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"), Locale.UK);
        // Clearing zeroes seconds and milliseconds, so two strings with the same fields give equal
        // calendars, read as London local time.
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal;
    }

    public int getRemainingLookups()
    {
        return this.remainingLookups;
    }

    public String getClientName()
    {
        return this.clientName;
    }

    public Calendar getLicenseFrom()
    {
        return this.licenseFrom;
    }

    public Calendar getExpirationDate()
    {
        return this.expirationDate;
    }

    public String getStatus()
    {
        return this.status;
    }

    public String getDataset()
    {
        return this.dataset;
    }

    public String toString()
    {
        StringBuffer value;

        value = new StringBuffer();
        value.append("Remaining lookups: ");
        if (this.remainingLookups == -1)
        {
            value.append("Unlimited");
        }
        else
        {
            value.append(Integer.toString(this.remainingLookups));
        }
        value.append("\n");
        value.append("Client name:       ");
        value.append(this.clientName);
        value.append("\n");
        value.append("License from:      ");
        // getTime gives a Date, whose text uses the JVM's default time zone rather than London.
        value.append(this.licenseFrom.getTime());
        value.append("\n");
        value.append("Expiration date:   ");
        value.append(this.expirationDate.getTime());
        value.append("\n");
        value.append("Status:            ");
        value.append(this.status);
        value.append("\n");
        value.append("Dataset:           ");
        value.append(this.dataset);
        value.append("\n");
        return value.toString();
    }
}
