/*
 * Converts between the labels for threat levels and criteria and the LevelThreat and CriteriaLevel
 * enums, and orders threat levels from red down through yellow to green. Parsing matches the
 * shared label constants exactly, and unmatched text falls back to the "no" value of each enum, so
 * any unknown label parses the same as "NO".
 */
package es.alleNor.helpers;

import es.alleNor.datamodel.Symptom.CriteriaLevel;
import es.alleNor.datamodel.Symptom.LevelThreat;

import static es.alleNor.datamodel.Symptom.CriteriaLevel.*;
import static es.alleNor.datamodel.Symptom.LevelThreat.*;

public class LevelHelper
{
    private static String LEVEL_RED = "ROJO";
    private static String LEVEL_YELLOW = "AMARILLO";
    private static String LEVEL_GREEN = "VERDE";
    private static String LEVEL_CRITERIA = "CRITERIOS";
    private static String LEVEL_NO = "NO";
    private static String CRITERIA_NEWBORN = "Recién nacido";
    private static String CRITERIA_SICK = "Niño enfermo";
    private static String CRITERIA_NO = "NO";
    
    /**
     * Exact, case-sensitive match; anything unmatched, "NO" included, gives LevelNo, and a null
     * argument throws NullPointerException.
     */
    public static LevelThreat levelFromString(final String levelThreat)
    {
        LevelThreat res = LevelNo;
        
        if (levelThreat.compareTo(LEVEL_RED) == 0)
        {
            res = LevelRed;
        }
        else if (levelThreat.compareTo(LEVEL_YELLOW) == 0)
        {
            res = LevelYellow;
        }
        else if (levelThreat.compareTo(LEVEL_CRITERIA) == 0)
        {
            res = LevelCriteria;
        }
        else if (levelThreat.compareTo(LEVEL_GREEN) == 0)
        {
            res = LevelGreen;
        }
        
        return res;
    }
    
    /**
     * Every level other than the four named ones, LevelNo among them, gives "NO", which
     * levelFromString maps back to LevelNo.
     */
    public static String stringFromLevel(final LevelThreat levelThreat)
    {
        String res;
        
        switch (levelThreat)
        {
            case LevelRed:
            {
                res = LEVEL_RED;
                break;
            }
            case LevelYellow:
            {
                res = LEVEL_YELLOW;
                break;
            }
            case LevelGreen:
            {
                res = LEVEL_GREEN;
                break;
            }
            case LevelCriteria:
            {
                res = LEVEL_CRITERIA;
                break;
            }            
            default:
            {
                res = LEVEL_NO;
                break;
            }
        }
        
        return res;
    }
    
    /**
     * Returns false when both levels are equal or left is LevelRed; otherwise true when right is
     * LevelRed. Left LevelYellow is then lower than nothing else, and left LevelGreen only than
     * LevelYellow. Any other left level, such as LevelCriteria or LevelNo, matches no case and
     * keeps true. Example: (LevelGreen, LevelYellow) is true, (LevelYellow, LevelGreen) false,
     * (LevelCriteria, LevelGreen) true.
     */
    public static boolean isLevelLowerThan(final LevelThreat left, final LevelThreat right)
    {
        boolean res = true;
        
        if ((left != right) && (left != LevelRed))
        {
            if (right != LevelRed)
            {
                switch (left)
                {
                    case LevelYellow:
                    {
                        if (right == LevelRed)
                        {
                            res = true;
                        }
                        else
                        {
                            res = false;
                        }
                        break;
                    }
                    
                    case LevelGreen:
                    {
                        if ((right == LevelRed) || (right == LevelYellow))
                        {
                            res = true;
                        }
                        else
                        {
                            res = false;
                        }
                        break;
                    }
                }
            }
        }
        else
        {
            res = false;
        }
        
        return res;
    }
    
    /**
     * Same exact matching; unknown text gives CriteriaNo, and the sick-child label is tested
     * before the newborn label.
     */
    public static CriteriaLevel criteriaFromString(final String criteriaLevel)
    {
        CriteriaLevel res = CriteriaNo;
        
        if (criteriaLevel.compareTo(CRITERIA_SICK) == 0)
        {
            res = CriteriaSick;
        }
        else if (criteriaLevel.compareTo(CRITERIA_NEWBORN) == 0)
        {
            res = CriteriaNewBorn;
        }
        
        return res;
    }
    
    /**
     * Unlike the static converters this is an instance method, so it needs a LevelHelper object;
     * CriteriaNo and any other value give "NO".
     */
    public String stringFromCriteria(final CriteriaLevel criteriaLevel)
    {
        String res;
        
        switch (criteriaLevel)
        {
            case CriteriaNewBorn:
            {
                res = CRITERIA_NEWBORN;
                break;
            }
            case CriteriaSick:
            {
                res = CRITERIA_SICK;
                break;
            }  
            default:
            {
                res = CRITERIA_NO;
                break;
            }
        }
        
        return res;
    }
    
    /**
     * Steps one level down: LevelRed to LevelYellow and LevelYellow to LevelGreen; every other
     * level, LevelGreen included, gives LevelNo. Also an instance method.
     */
    public LevelThreat getLowerThan(final LevelThreat level)
    {
        LevelThreat res = LevelNo;

        switch (level)
        {
            case LevelRed:
            {
                res = LevelYellow;
                break;
            }
            
            case LevelYellow:
            {
                res = LevelGreen;
                break;
            }
        }
        
        return res;
    }
}
