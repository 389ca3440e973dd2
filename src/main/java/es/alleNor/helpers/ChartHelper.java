/*
 * Computes five growth reference values for a child's age in days, for weight or height and for
 * either sex, by reading monthly rows from DataModel's tables and interpolating linearly between
 * the month before and the month after. Each per-day method turns the day into a whole month,
 * fetches that month's and the next month's five values through the matching per-month method, and
 * hands both lists to percentilesFromMonth, which returns five interpolated values in the same
 * order.
 */
package es.alleNor.helpers;

import es.alleNor.datamodel.DataModel;

import java.util.ArrayList;

public class ChartHelper
{
    /**
     * Months are fixed 30-day blocks. Example: day 45 gives month 1 and next month 2, so the
     * result lies halfway between the month-1 and month-2 values. Integer division truncates
     * toward zero, so days -29 to -1 also give month 0 and the line is extended backwards.
     */
    public static ArrayList<Double> getMaleWeightForDay(final int day)
    {
        int monthInt = day / 30;                            // Get integer division for getting the month before
        int nextMonth = monthInt + 1;                       // Get the next month
        ArrayList<Float> percentiles1 = getMaleWeightForMonth(monthInt);
        ArrayList<Float> percentiles2 = getMaleWeightForMonth(nextMonth);
        
        return percentilesFromMonth(percentiles1, percentiles2, monthInt, day);
    }
    
    /**
     * Same interpolation as getMaleWeightForDay, over the female weight table.
     */
    public static ArrayList<Double> getFemaleWeightForDay(final int day)
    {
        int monthInt = day / 30;                            // Get integer division for getting the month before
        int nextMonth = monthInt + 1;                       // Get the next month
        ArrayList<Float> percentiles1 = getFemaleWeightForMonth(monthInt);
        ArrayList<Float> percentiles2 = getFemaleWeightForMonth(nextMonth);
        
        return percentilesFromMonth(percentiles1, percentiles2, monthInt, day);
    }
    
    /**
     * Same interpolation as getMaleWeightForDay, over the male height table.
     */
    public static ArrayList<Double> getMaleHeightForDay(final int day)
    {
        int monthInt = day / 30;                            // Get integer division for getting the month before
        int nextMonth = monthInt + 1;                       // Get the next month
        ArrayList<Float> percentiles1 = getMaleHeightForMonth(monthInt);
        ArrayList<Float> percentiles2 = getMaleHeightForMonth(nextMonth);
        
        return percentilesFromMonth(percentiles1, percentiles2, monthInt, day);
    }
    
    /**
     * Same interpolation as getMaleWeightForDay, over the female height table.
     */
    public static ArrayList<Double> getFemaleHeightForDay(final int day)
    {
        int monthInt = day / 30;                            // Get integer division for getting the month before
        int nextMonth = monthInt + 1;                       // Get the next month
        ArrayList<Float> percentiles1 = getFemaleHeightForMonth(monthInt);
        ArrayList<Float> percentiles2 = getFemaleHeightForMonth(nextMonth);
        
        return percentilesFromMonth(percentiles1, percentiles2, monthInt, day);
    }
    
    /**
     * The weight table is read as one flat list of rows 19 values wide, one row per month, and
     * five fixed columns of the row are taken in rising order. Example: month 2 reads indices 44,
     * 47, 49, 51 and 54. Months above 60 use row 60, so from day 1800 on both rows are the same
     * and the per-day result stays flat; negative months are not clamped.
     */
    public static ArrayList<Float> getMaleWeightForMonth(final int month)
    {
        int clampedMonth = month;
        
        if (clampedMonth > 60)
        {
            clampedMonth = 60;
        }
        
        ArrayList<Float> percentiles = new ArrayList<Float>();
        percentiles.add(DataModel.getInstance().getMaleWeightData().get(clampedMonth * 19 + 6));
        percentiles.add(DataModel.getInstance().getMaleWeightData().get(clampedMonth * 19 + 9));
        percentiles.add(DataModel.getInstance().getMaleWeightData().get(clampedMonth * 19 + 11));
        percentiles.add(DataModel.getInstance().getMaleWeightData().get(clampedMonth * 19 + 13));
        percentiles.add(DataModel.getInstance().getMaleWeightData().get(clampedMonth * 19 + 16));
        
        return percentiles;
    }
    
    /**
     * Same row layout, columns and clamping as getMaleWeightForMonth, over the female weight
     * table.
     */
    public static ArrayList<Float> getFemaleWeightForMonth(final int month)
    {
        int clampedMonth = month;
        
        if (clampedMonth > 60)
        {
            clampedMonth = 60;
        }
        
        ArrayList<Float> percentiles = new ArrayList<Float>();
        percentiles.add(DataModel.getInstance().getFemaleWeightData().get(clampedMonth * 19 + 6));
        percentiles.add(DataModel.getInstance().getFemaleWeightData().get(clampedMonth * 19 + 9));
        percentiles.add(DataModel.getInstance().getFemaleWeightData().get(clampedMonth * 19 + 11));
        percentiles.add(DataModel.getInstance().getFemaleWeightData().get(clampedMonth * 19 + 13));
        percentiles.add(DataModel.getInstance().getFemaleWeightData().get(clampedMonth * 19 + 16));
        
        return percentiles;
    }
    
    /**
     * Height rows are 20 values wide and each of the five columns sits one position further along
     * than in the weight rows; month 2 reads indices 47, 50, 52, 54 and 57.
     */
    public static ArrayList<Float> getMaleHeightForMonth(final int month)
    {
        int clampedMonth = month;
        
        if (clampedMonth > 60)
        {
            clampedMonth = 60;
        }
        
        ArrayList<Float> percentiles = new ArrayList<Float>();
        percentiles.add(DataModel.getInstance().getMaleHeightData().get(clampedMonth * 20 + 7));
        percentiles.add(DataModel.getInstance().getMaleHeightData().get(clampedMonth * 20 + 10));
        percentiles.add(DataModel.getInstance().getMaleHeightData().get(clampedMonth * 20 + 12));
        percentiles.add(DataModel.getInstance().getMaleHeightData().get(clampedMonth * 20 + 14));
        percentiles.add(DataModel.getInstance().getMaleHeightData().get(clampedMonth * 20 + 17));
        
        return percentiles;
    }
    
    /**
     * Same row layout, columns and clamping as getMaleHeightForMonth, over the female height
     * table.
     */
    public static ArrayList<Float> getFemaleHeightForMonth(final int month)
    {
        int clampedMonth = month;
        
        if (clampedMonth > 60)
        {
            clampedMonth = 60;
        }
        
        ArrayList<Float> percentiles = new ArrayList<Float>();
        percentiles.add(DataModel.getInstance().getFemaleHeightData().get(clampedMonth * 20 + 7));
        percentiles.add(DataModel.getInstance().getFemaleHeightData().get(clampedMonth * 20 + 10));
        percentiles.add(DataModel.getInstance().getFemaleHeightData().get(clampedMonth * 20 + 12));
        percentiles.add(DataModel.getInstance().getFemaleHeightData().get(clampedMonth * 20 + 14));
        percentiles.add(DataModel.getInstance().getFemaleHeightData().get(clampedMonth * 20 + 17));
        
        return percentiles;
    }
    
    /**
     * Both lists must hold at least five values. Each value is fitted as a straight line through
     * (month*30, first value) and ((month+1)*30, second value) and evaluated at day; the span is
     * always 30, so there is no division by zero. Example: 4.0 at the start and 5.0 at the end of
     * month 1 give m = 1/30, b = 3.0 and, for day 45, 4.5.
     */
    private static ArrayList<Double> percentilesFromMonth(final ArrayList<Float> percentiles1, final ArrayList<Float> percentiles2,
                                                       final int month, final int day)
    {
        ArrayList<Double> percentiles = new ArrayList<Double>();
        
        double n01 = percentiles1.get(0);
        double n02 = percentiles1.get(1);
        double n03 = percentiles1.get(2);
        double n04 = percentiles1.get(3);
        double n05 = percentiles1.get(4);
        
        double n11 = percentiles2.get(0);
        double n12 = percentiles2.get(1);
        double n13 = percentiles2.get(2);
        double n14 = percentiles2.get(3);
        double n15 = percentiles2.get(4);

        int startDay = (month * 30);
        int endDay = ((month + 1) * 30);
        
        // Y = mX + b
        double m = (n11 - n01) / (endDay - startDay);
        double b = n01 - (startDay * m);
        double r1 = m * day + b;
        
        m = (n12 - n02) / (endDay - startDay);
        b = n02 - (startDay * m);
        double r2 = m * day + b;
        
        m = (n13 - n03) / (endDay - startDay);
        b = n03 - (startDay * m);
        double r3 = m * day + b;
        
        m = (n14 - n04) / (endDay - startDay);
        b = n04 - (startDay * m);
        double r4 = m * day + b;
        
        m = (n15 - n05) / (endDay - startDay);
        b = n05 - (startDay * m);
        double r5 = m * day + b;
             
        percentiles.add(r1);
        percentiles.add(r2);
        percentiles.add(r3);
        percentiles.add(r4);
        percentiles.add(r5);

        return percentiles;
    }
}
