/*
 * Loads a script resource made of a line count followed by that many strings, then runs it one
 * line per call to step(). Each call turns the current line into a command name, its arguments and
 * a numeric opcode. Many opcodes move to the next line at once. Others only store the opcode in
 * currentOp and leave lineIndex where it is, so that line stays current until advance() is called
 * from outside step(). Conditional lines share the ifTaken flag and compare values taken from a
 * static name/value table, and go() finds "&(name)" label lines through jumpToLabel.
 */
import java.io.DataInputStream;

/**
 * Script interpreter.
 * Reads script files (.s) line by line and executes their commands.
 */
public final class ScriptInterpreter
{

    private final boolean disabled = false;
    /**
     * Marks the empty state: currentOp holds it when no command is waiting, and resumeIndex holds
     * it when no line is saved.
     */
    public static final int NO_VALUE = -1;
    /**
     * Static, so every interpreter shares these rows, each a {name, value} pair with the value
     * kept as a decimal string. lookupVar and setVar match names exactly, and setVar only updates
     * rows already here; it never adds a new name.
     */
    public static String variables[][] = { { "gs", "0" } };
    /**
     * Current line index in script.
     */
    public int lineIndex;
    /**
     * One script line per entry, stays null when loading fails before the count is read.
     */
    public String lines[];
    /**
     * Current opcode.
     */
    public short opcode;
    private String command;
    /**
     * Up to five comma-separated arguments of the current line. Entries left over from an earlier
     * line stay in place when the current line has fewer arguments.
     */
    public String args[] = new String[5];
    /**
     * arg1 to arg3 are split again on their own from the same text, with arg3 holding everything
     * after the second comma; arg3 keeps its old value when a line has fewer than three arguments.
     */
    private String arg1;
    private String arg2;
    private String arg3;
    private int elseIndex;
    MainCanvas game;


    /**
     * Set by "#!" lines to the text after ':' in their second argument.
     */
    private String label;
    /**
     * True once a branch of the current if/elseif chain has been entered; endif() and an else()
     * that is skipped reset it, and elseif() and else() read it.
     */
    private boolean ifTaken;

    /**
     * Holds the opcode of a command left for outside handling, or NO_VALUE; load_end is the only
     * step() path here that clears it.
     */
    public int currentOp;
    private int pendingSlot;
    private boolean jumpPending;
    private int flags;
    private int resumeIndex;

    /**
     * The path is given without a leading slash or extension: "intro" loads the classpath resource
     * "/intro.s".
     */
    public ScriptInterpreter(MainCanvas game, String path)
    {
        elseIndex = -1;
        this.game = game;
        loadScript("/" + path + ".s");
        lineIndex = 0;
        currentOp = NO_VALUE;
        jumpPending = false;
        resumeIndex = NO_VALUE;
    }

    /**
     * Loads a script file from resources.
     */
    private void loadScript(String path)
    {
        DataInputStream data = null;
        try {
            // Expected format: a big-endian signed short count, then that many strings in
            // DataInputStream's readUTF form, each with its own two-byte length prefix.
            data = new DataInputStream(
                    this.getClass().getResourceAsStream(path));
            // The count is a signed short, so a script holds at most 32767 lines.
            lines = new String[data.readShort()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = data.readUTF();
            }
        } catch (Exception e) {
            // Any read failure only prints a message: lines stays null, or keeps null entries past
            // the last string read.
            System.out.println("load txt err");
        }
        // Closing sits in its own try, so any exception from close(), including one thrown when
        // the stream was never opened and data is still null, is swallowed.
        try {
            data.close();
        } catch (Exception e) {
        }
        // Only asks the JVM for a garbage collection after loading; it has no effect on the
        // result.
        System.gc();
    }

    /**
     * Checks if script is finished.
     */
    public final boolean isFinished()
    {
        // A script that never loaded counts as finished, so code checking isFinished() stops
        // instead of stepping through a null array.
        if (lines == null)
            return true;
        return lineIndex >= lines.length;
    }

    /**
     * Parses current line into opcode and arguments.
     */
    private boolean parseLine()
    {
        // Past the end, command, args and opcode keep the previous line's values.
        if (lineIndex >= lines.length) {
            return false;
        }
        String line = lines[lineIndex];

        // Example: "say(3,hello)" gives command "say" and argument text "3,hello"; only the text
        // up to the first ')' is used.
        if (line.indexOf("(") != -1) {
            command = line.substring(0, line.indexOf("("));
            args[0] = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
            // Each pass moves everything after the first comma into the next slot, so the last
            // argument keeps any remaining commas. A sixth argument makes the fifth pass write
            // past the array, and step() catches the exception and skips the line.
            for (int i = 0; i < args.length; i++) {
                if (args[i].indexOf(",") != -1) {
                    args[i + 1] = args[i].substring(args[i].indexOf(",") + 1, args[i].length());
                    args[i] = args[i].substring(0, args[i].indexOf(","));
                } else {
                    break;
                }
            }
            // Traced: "a,b,c,d" gives arg1 "a", arg2 "b" and arg3 "c,d".
            arg1 = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
            if (arg1.indexOf(",") != -1) {
                arg2 = arg1.substring(arg1.indexOf(",") + 1, arg1.length());
                arg1 = arg1.substring(0, arg1.indexOf(","));
                if (arg2.indexOf(",") != -1) {
                    arg3 = arg2.substring(arg2.indexOf(",") + 1, arg2.length());
                    arg2 = arg2.substring(0, arg2.indexOf(","));
                }
            }
        } else {
            // A line without '(' is taken whole as the command; every argument field keeps its
            // earlier value.
            command = line;
        }

        //定义代码
        if (command.equals("if")) {
            opcode = 0;//if
        } else if (command.equals("free")) {
            opcode = 22;//free
        } else if (command.equals("say")) {
            opcode = 47;//say
        } else if (command.equals("addActor")) {
            opcode = 37;//addActor
        } else if (command.equals("callScript")) {
            opcode = 46;//callScript
        } else if (command.equals("StartTask")) {
            opcode = 18;//StartTask
        } else if (command.equals("GameOver")) {
            opcode = 30;//GameOver
        } else if (command.equals("set_imp")) {
            opcode = 26;//set_imp
        } else if (command.equals("asay")) {
            opcode = 48;//asay
        } else if (command.equals("elseif")) {
            opcode = 1;//elseif
        } else if (command.equals("else")) {
            opcode = 2;//else
        } else if (command.equals("set")) {
            opcode = 3;//set
        } else if (command.equals("get")) {
            opcode = 4;//get
        } else if (command.equals("Pause")) {
            opcode = 5;//Pause
        } else if (command.equals("#")) {
            opcode = 6;//#
        } else if (command.equals("load_map")) {
            opcode = 7;//load_map
        } else if (command.equals("add_npc")) {
            opcode = 8;//add_npc
        } else if (command.equals("load_start")) {
            opcode = 9;//load_start
        } else if (command.equals("load_end")) {
            opcode = 10;//load_end
        } else if (command.equals("endif")) {
            opcode = 12;//endif   
        } else if (command.equals("go")) {
            opcode = 13;//go
        } else if (command.equals("&")) {
            opcode = 14;//&()
        } else if (command.equals("call")) {
            opcode = 15;//call()
        } else if (command.equals("choose")) {
            opcode = 17;
        } else if (command.equals("noHead")) {
            opcode = 19;//noHead
        } else if (command.equals("#!")) {
            opcode = 20;//#!
            // "#!(x,a:b)" leaves arg2 "a" and label "b"; a second argument without ':' makes
            // substring throw, and step() then skips the line.
            label = null;
            label = arg2.substring(arg2.indexOf(":") + 1, arg2.length());
            arg2 = arg2.substring(0, arg2.indexOf(":"));
        } else if (command.equals("showImp")) {
            opcode = 21;//showImp
        } else if (command.equals("set_head")) {
            opcode = 23;//set_head
        } else if (command.equals("refresh_gs")) {
            opcode = 24;//refresh_gs
        } else if (command.equals("set_gs")) {
            opcode = 25;//set_gs
        } else if (command.equals("#b")) {
            opcode = 27;//#b
        } else if (command.equals("makePoint")) {
            opcode = 31;//makePoint
        } else if (command.equals("addPoint")) {
            opcode = 32;//addPoint
        } else if (command.equals("PauseFuck")) {
            opcode = 33;//PauseFuck
        } else if (command.equals("RMS_save")) {
            opcode = 34;//RMS_save
        } else if (command.equals("rain")) {
            opcode = 35;//rain
        } else if (command.equals("gotoMap")) {
            opcode = 38;//gotoMap()
        } else if (command.equals("loadMap")) {
            opcode = 39;//loadMap()
        } else if (command.equals("loadEnd")) {
            opcode = 41;//loadEnd()
        } else if (command.equals("setCamera")) {
            opcode = 42;//setCamera()
        } else if (command.equals("moveCamera")) {
            opcode = 43;//moveCamera()
        } else if (command.equals("moveActor")) {
            opcode = 44;//moveActor()
        } else if (command.equals("lockCameraOnActor")) {
            opcode = 45;//lockCameraOnActor()
        } else if (command.equals("shake")) {
            opcode = 49;//shake()
        } else if (command.equals("wait")) {
            opcode = 50;//wait()
        } else if (command.equals("delActor")) {
            opcode = 51;//delActor()
        } else if (command.equals("setFaceTo")) {
            opcode = 52;//setFaceTo()
        } else if (command.equals("showStory")) {
            opcode = 53;//showStory()
        } else if (command.equals("setQuest")) {
            opcode = 54;//setQuest()
        } else if (command.equals("callPhotoStory")) {
            opcode = 55;//callPhotoStory()
        } else if (command.equals("interlude")) {
            opcode = 56;//interlude()
        } else if (command.equals("updateProgress")) {
            opcode = 57;//updateProgress()
        } else if (command.equals("gameEnd")) {
            opcode = 58;//gameEnd()
        }
        // Returns true for any line in range, whether or not its command is known.
        return true;
    }

    /**
     * Parses the current line and executes its command.
     */
    public void step()
    {
        // A line that fails to parse is skipped, so the last line's opcode does not run again.
        try {
            parseLine();
        } catch (Throwable err) {
            advance();
            return;
        }
        ;
        // Cases that call advance() or a skip method move lineIndex within this call; cases that
        // only set currentOp leave the same line current for outside handling.
        switch (opcode) {
            case 21://showImp
                // setVar changes "choose" only when that name already exists in the variables
                // table.
                setVar("choose", 0);
                currentOp = opcode;
                jumpPending = true;
                break;
            case 26://set_imp
                currentOp = opcode;
                break;
            case 18://StartTask
                currentOp = opcode;
                break;
            case 36:
                currentOp = NO_VALUE;
                break;
            case 30://GameOver
            case 58://gameEnd
                currentOp = opcode;
                break;
            case 7://load_map
            case 8://add_npc
                currentOp = opcode;
                break;
            case 25: //set_gs()
                // set_gs only moves on, so the line has no effect when this interpreter runs it.
                advance();
                break;
            case 6://#
            case 27://#b
            case 20://#!
                currentOp = opcode;
                jumpPending = true;
                break;
            case 15: //Call()
                currentOp = opcode;
                jumpPending = true;
                break;
            case 12: //endif
                ifTaken = false;
                advance();
                break;
            case 14://  &()
                advance();
                break;
            case 13://go
                // When the label is found, lineIndex rests on its "&(...)" line, and the next
                // step() runs that line as "&", which simply advances past it.
                jumpToLabel(arg1);
                break;
            case 22://free
                currentOp = opcode;
                // The first argument is turned into an int by GameUtil.parseIntSafe, which
                // evalCondition treats as giving Integer.MIN_VALUE for text that is not a number.
                game.sceneScreen.selectCell(GameUtil.parseIntSafe(args[0]));
                System.out.println(GameUtil.parseIntSafe(args[0]));
                break;

            case 16:
                currentOp = opcode;
                break;
            case 1://elseif
                // The branch is entered only if its condition holds and no earlier branch of the
                // chain ran; otherwise skipIfBlock moves on to the next else or endif line.
                if (evalCondition(arg1) == true && ifTaken == false) {
                    ifTaken = true;
                    advance();
                } else {
                    skipIfBlock();
                }
                break;
            case 23: //set_head
                advance();
                break;
            case 11:
                currentOp = opcode;
                break;
            case 2://else
                // The else branch runs only when no earlier branch of the same chain was taken.
                // Otherwise everything up to endif() is skipped, and the chain ends there.
                if (ifTaken == false) {
                    advance();
                } else {
                    ifTaken = false;
                    skipToEndif();

                }
                break;
            case 19: //noHead  
                // The -1 is stored only when a "setHead" row exists in the variables table.
                setVar("setHead", -1);
                currentOp = opcode;
                break;
            case 17://choose(name,index)
                setVar("choose", 0);
                currentOp = opcode;
                break;
            case 31: //makePoint  

                int tmp = (currentValue() + lookupVar("point"));
                noop();
                hasPoint("point", tmp);
                advance();
                break;
            case 32: //addPoint  

                noop();
                hasPoint("point", 50 + lookupVar("point"));
                advance();
                break;
            case 33: //PauseFuck  
                currentOp = opcode;
                break;
            case 34: //RMS_save  
                currentOp = opcode;
                break;
            case 35: //rain  
                advance();
                break;
            case 37: //addActor  
                currentOp = opcode;
                // Passes the first two arguments as ints.
                game.sceneScreen.setHeroCount(GameUtil.parseIntSafe(args[0]), GameUtil.parseIntSafe(args[1]));

                break;
            case 43: //moveCamera  
                currentOp = opcode;
                break;
            case 42: //setCamera  
                advance();
                break;
            case 38: //gotoMap  
                currentOp = opcode;
                break;
            case 41: //loadEnd  
                advance();
                break;
            case 39: //loadMap  
                advance();
                break;
            case 44: //moveActor
            case 45: //LockCamera  
                advance();
                break;
            case 46: //callScript  
                currentOp = opcode;
                // Passes the first argument as an int.
                game.sceneScreen.showMenuImage(GameUtil.parseIntSafe(args[0]));
                break;
            case 9://load_start
            case 10://load_end
                // advanceAfterOp moves past the line; for load_end it also clears resumeIndex and
                // currentOp.
                advanceAfterOp(opcode);
                break;
            case 4:
                // The looked-up value is discarded; only the move to the next line has an effect.
                lookupVar(arg1);
                advanceAfterOp(opcode);
                break;
            case 5: //Pause()
                currentOp = opcode;
                break;
            case 3: //设置全局变量            
                advance();
                break;    
            case 0: //if()                
                // A false condition leaves lineIndex on the next line starting with "else" or
                // "endif", and that line runs on the following step(). A line starting "elseif"
                // also matches "else".
                if (evalCondition(arg1) == true) {
                    ifTaken = true;
                    advance();
                } else {
                    skipIfBlock();
                }
                break;
            case 24: //refresh_gs                                
                noop();
                advance();
                break;
            case 48: //asay                                          
                currentOp = opcode;
                // Unlike say(), the text goes to classScreen instead of sceneScreen.
                game.classScreen.setDialogue(GameUtil.parseIntSafe(args[0]),args[1]);
                break;                                              
            case 49: //shake()                                          
                advance();
                break;
            case 47: //say()                                          
                currentOp = opcode;
                game.sceneScreen.openDialog(GameUtil.parseIntSafe(args[0]),args[1]);
                        
                break;
            case 50: //wait()                                            
                currentOp = opcode;
                break;
            case 51: //delActor                                            
                advance();
                break;
            case 52: //setFaceTo   
                advance();
                break;
            case 53: //showStory   
                currentOp = opcode;
                break;
            case 54: //setQuest
                advance();
                break;
            case 55: //callPhotoStory
                currentOp = opcode;
                break;
            case 56: //interlude
                currentOp = opcode;
                break;
            case 57: //updateProgress
                advance();
                break;
        }

    }

    public final String currentLine()
    {
        // Throws ArrayIndexOutOfBoundsException once the script is finished.
        return lines[lineIndex];
    }

    public final void advance()
    {
        // Only moves the index; bounds are checked by isFinished() or by the callers.
        lineIndex++;
        if (!isFinished()) {
        }

    }

    private void skipIfBlock()
    {
        try {
            // Only if, elseif and else lines are skipped; any other opcode leaves lineIndex
            // unchanged.
            switch (opcode) {
                case 0: //if()
                case 1: //elseif
                case 2://else
                    do {
                        advance();
                    } while (!lines[lineIndex].startsWith("endif")
                            && !lines[lineIndex].startsWith("else"));
                    break;
            }

        } catch (Exception e) {
            // Running off the end throws inside the loop; the opcode is printed, and lineIndex is
            // left at lines.length, so isFinished() becomes true.
            System.out.println(opcode);
        }

    }

    private void advanceAfterOp(int op)
    {
        // Other opcodes fall through with no move, and the else/elif check below still runs on the
        // current line.
        switch (op) {

            case 6: // #
            case 7: // load_map
            case 9: // load_start
            case 3: // set
            case 4: // get
            case 5: // Pause
            case 17: //choose
                advance();
                break;
            case 10: //load_end;
                advance();
                // load_end closes a loading section, so the saved resume line and the waiting
                // command are both cleared.
                resumeIndex = NO_VALUE;
                currentOp = NO_VALUE;
                break;
        }
        System.out.println("nextCode:" + lineIndex);
        // Guard: lines[lineIndex] is read only while lineIndex is still in range.
        if (lineIndex < lines.length) {
            // After these commands, a following "elif..." or "else()" line belongs to a chain
            // already decided, so the rest of it is skipped.
            if (lines[lineIndex].startsWith("elif") || lines[lineIndex].equals("else()")) {
                skipToEndif();
            }
        }
    }

    public void skipToEndif()
    {
        // The pre-increment means the current line itself is never tested. The scan stops at the
        // first exact "endif()", even if it closes a nested chain, and advance() then moves past
        // it.
        while (!lines[++lineIndex].equals("endif()")) {
        }
        advance();
        if (isFinished()) {
        }
    }

    public int findLoadEnd()
    {
        // Searches from the current line without moving lineIndex and returns the absolute index
        // of the first "loadEnd()" line.
        int k = 0;
        do {
            if (lines[lineIndex + k].equals("loadEnd()")) {
                break;
            }
            k++;
        } while (true);
        return lineIndex + k;
    }

    /**
     * Skips the rest of an if/elseif branch.
     */
    public void skipBranch(int offset)
    {
        // offset is matched as an if (0) or elseif (1) opcode; other values only print the current
        // line.
        String line = lines[lineIndex];
        System.out.println(line);
        switch (offset) {
            case 0: //if()
            case 1: //elseif
                // Stops on a line starting with "elif", which then runs next. An "else()" line is
                // passed so that its body runs, and an "endif()" line is passed so the chain ends.
                do {
                    advance();
                    line = lines[lineIndex];
                    if (line.startsWith("elif")) {
                        return;
                    }
                    if (line.equals("else()")) {
                        advance();
                        return;
                    }
                } while (!line.equals("endif()"));
                advance();
                break;
        }

    }

    /**
     * Jumps to label by name.
     */
    public void jumpToLabel(String label)
    {
        int tmp = lineIndex;
        lineIndex = 0;
        for (int i = 0; i < lines.length; i++) {
            // Label lines have the form "&(name)", and go(intro) stops on "&(intro)".
            if (lines[lineIndex].startsWith("&(")) {
                // The name is the text between the first '(' and the first ')' of the line.
                if (lines[lineIndex].substring(lines[lineIndex].indexOf("(", 0) + 1,
                        lines[lineIndex].indexOf(")", 0)).equals(label)) {
                    System.out.println("here");
                    return;
                }
            }
            advance();
        }
        lineIndex = tmp;
    }

    /**
     * Finds label from current position.
     */
    public boolean findLabel(String label, byte index)
    {
        // index 0 searches from the top, and any other value from the current line. On success
        // lineIndex stays on the label line, and on failure it is put back.
        int tmp = lineIndex;
        int i;
        if (index == 0) {
            lineIndex = 0;
        }
        for (i = lineIndex; i < lines.length - 1; i++) {
            if (lines[lineIndex].startsWith("&(")) {
                if (lines[lineIndex].substring(lines[lineIndex].indexOf("(", 0) + 1,
                        lines[lineIndex].indexOf(")", 0)).equals(label)) {
                    return true;
                }
            }
            advance();
        }
        lineIndex = tmp;
        return false;
    }

    /**
     * Returns false when no operator is found or when a side is neither a number nor a known
     * variable name.
     */
    private boolean evalCondition(String arg1)
    {
        String[] ops = new String[6];
        String left = null;
        String right = null;
        // two-character operators come before ">" and "<" so they are matched whole
        ops[0] = "==";
        ops[1] = "!=";
        ops[2] = ">=";
        ops[3] = "<=";
        ops[4] = ">";
        ops[5] = "<";
        //按照优先级从高往低判断
        for (int l = 0; l < ops.length; l++) {
            // The first operator in list order that appears anywhere wins. Traced: "gs>=2" has no
            // "==" or "!=", so ">=" matches at index 2, giving left "gs" and right "2". gs is "0",
            // so the result is 0 >= 2, which is false.
            int i = arg1.indexOf(ops[l]);
            if (arg1.indexOf(ops[l]) != -1) {
                //取得变量名和值
                left = arg1.substring(0, i);
                // Text around the operator is used as it stands, so surrounding spaces stay part
                // of the name or number.
                right = arg1.substring(i + ops[l].length(), arg1.length());
                // each side is either a number or a variable name
                int leftValue;
                if ((leftValue = GameUtil.parseIntSafe(left)) == Integer.MIN_VALUE) {
                    leftValue = lookupVar(left);
                }
                int rightValue;
                if ((rightValue = GameUtil.parseIntSafe(right)) == Integer.MIN_VALUE) {
                    rightValue = lookupVar(right);
                }
                // Integer.MIN_VALUE marks a side that failed both as a number and as a variable,
                // so that value can't itself be compared.
                if (leftValue != Integer.MIN_VALUE && rightValue != Integer.MIN_VALUE) {
                    if (ops[l].equals("==")) {
                        return leftValue == rightValue;
                    } else if (ops[l].equals("!=")) {
                        return leftValue != rightValue;
                    } else if (ops[l].equals(">")) {
                        return leftValue > rightValue;
                    } else if (ops[l].equals("<")) {
                        return leftValue < rightValue;
                    } else if (ops[l].equals(">=")) {
                        return leftValue >= rightValue;
                    } else if (ops[l].equals("<=")) {
                        return leftValue <= rightValue;
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Looks up variable by name.
     */
    private int lookupVar(String name)
    {
        // A linear search over the rows; the first exact match wins, and its stored string is
        // parsed as an int.
        for (int i = 0; i < variables.length; i++) {
            if (name.equals(variables[i][0])) {
                return GameUtil.parseIntSafe(variables[i][1]);
            }
        }
        // Shares its not-found value with parseIntSafe's failure result, so callers can't tell an
        // unknown name from a stored value that is not a number.
        return Integer.MIN_VALUE;
    }

    /**
     * Sets variable by name.
     */
    private boolean setVar(String name, int value)
    {
        for (int i = 0; i < variables.length; i++) {
            if (name.equals(variables[i][0])) {
                // The value is stored as a decimal string: 5 becomes "5", and -1 becomes "-1".
                variables[i][1] = "" + value;
                return true;
            }
        }
        return false;
    }

    private void setVarAt(int index, int value)
    {
        // Writes by row position instead of by name, with the same decimal-string format as
        // setVar.
        variables[index][1] = "" + value;
    }    

    public boolean hasPoint(String value, int point)
    {

        return false;
    }

    public boolean checkFlag(String value, int point)
    {

        return false;
    }

    public int currentValue()
    {
        int offset = -1;
        return offset;
    }

    private void noop()
    {

    }
}
