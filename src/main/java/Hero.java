// One item: a record read from Tou/daoju.bin, or an owned item with its count
public class Hero 
{
    
    /**
     * Quantity held when this object is an owned item.
     */
    public int count = 1;
    
    public int index;
    
    public String name;
    
    public String description;
    
    public byte type;
    
    /**
     * Price and stat bonuses, each limited to the short range.
     */
    public short price;
    public short staminaBonus;
    public short knowledgeBonus;
    public short charmBonus;
    public short experience;
    public short speed;
    public short fillBonus;
    public short delayBonus;
            
    
            
    /**
     * Copies every field, count included; the name and description strings are shared, not
     * duplicated.
     */
    public final void copyFrom(Hero hero) 
    {
        index = hero.index;
        name = hero.name;
        description = hero.description;
        count = hero.count;
        type = hero.type;
        price = hero.price;
        staminaBonus = hero.staminaBonus;
        knowledgeBonus = hero.knowledgeBonus;
        charmBonus = hero.charmBonus;
        experience = hero.experience;
        speed = hero.speed;
        fillBonus = hero.fillBonus;
        delayBonus = hero.delayBonus;
                
    }
}
