/*
 * Converts between the display labels for baby age groups and the AgeGroup enum, in both
 * directions, through four shared label constants, so a label produced by stringFromAgeGroup
 * parses back to the same group.
 */
package es.alleNor.helpers;

import es.alleNor.datamodel.Baby.AgeGroup;

import static es.alleNor.datamodel.Baby.AgeGroup.*;

public class AgeHelper
{
    private static String AGE_NEWBORN = "Recién nacido";
    private static String AGE_ONE_TO_THREE = "1 - 3 m";
    private static String AGE_MORE_THAN_THREE = "+ de 3 m";
    private static String AGE_ALL = "TODOS";
    
    
    /**
     * Matches exactly and case-sensitively (compareTo of zero); any other text gives AgeUnknown,
     * and a null argument throws NullPointerException.
     */
    public static AgeGroup ageGroupFromString(final String ageGroup)
    {
        AgeGroup res = AgeUnknown;
        
        if (ageGroup.compareTo(AGE_NEWBORN) == 0)
        {
            res = NewBorn;
        }
        else if (ageGroup.compareTo(AGE_ONE_TO_THREE) == 0)
        {
            res = OneToThreeMonths;
        }
        else if (ageGroup.compareTo(AGE_MORE_THAN_THREE) == 0)
        {
            res = OverThreeMonths;
        }
        else if (ageGroup.compareTo(AGE_ALL) == 0)
        {
            res = AllAges;
        } 
        
        return res;
    }

    /**
     * AgeUnknown has no label and yields null; a null argument makes the enum switch throw
     * NullPointerException.
     */
    public static String stringFromAgeGroup(final AgeGroup ageGroup)
    {
        String res = null;
        
        switch (ageGroup)
        {
            case NewBorn:
            {
                res = AGE_NEWBORN;
                break;
            }
            case OneToThreeMonths:
            {
                res = AGE_ONE_TO_THREE;
                break;
            }
            case OverThreeMonths:
            {
                res = AGE_MORE_THAN_THREE;
                break;
            }
            case AllAges:
            {
                res = AGE_ALL;
                break;
            }
        }
   
        return res;
    }
}
