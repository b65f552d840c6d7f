// Data of each character
public class Hero 
{
    
    public int level = 1;
    
    public int index;
    
    public String name;
    
    public String title;
    
    public byte type;
    
    public short price;
    public short attack;
    public short defense;
    public short mana;
    public short experience;
    public short speed;
    public short luck;
    public short range;
            
    
            
    /**
     * Copies every field; a field added to Hero must also be added here. hero must not be null.
     */
    public final void copyFrom(Hero hero) 
    {
        index = hero.index;
        name = hero.name;
        title = hero.title;
        level = hero.level;
        type = hero.type;
        price = hero.price;
        attack = hero.attack;
        defense = hero.defense;
        mana = hero.mana;
        experience = hero.experience;
        speed = hero.speed;
        luck = hero.luck;
        range = hero.range;
                
    }
}
