package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceManager 
{
    /// <editor-fold defaultstate="collapsed" desc="    DONNEES">

    private static Image           lastImage;
    /**
     * lastImage/lastImageIndex form a one-entry cache of decoded images; cachedWidth/cachedHeight
     * keep the size of the first flag-8 image read.
     */
    private static int             lastImageIndex, cachedWidth, cachedHeight;
    private static int[]        widths,
                                heights;
    /**
     * One byte per resource: bit 0x80 means kept in a separate "/res/rN.bin" file, bit 0x40 means
     * raw bytes still to be decoded into an image, low 6 bits are the type.
     */
    private static byte[]          flags;
    private static Object[]        resources;
    private static int             resourceCapacity;

    public static int              resourceCount,
                                    loadIndex;

    public static String[]         languageCodes = { "EN", "FR", "IT", "DE", "ES" };
    public static String           currentLanguage;
    public static int              languageIndex;
    private static String[]        texts,
                                    activeTexts,
                                    dynamicTexts;
    private static String[]        wrappedTexts;

    private static int             dynamicTextIndex;

    private static int             lastStoreError;
    private static String[]        storeNames;
    private static byte[][]        storeData;
    /**
     * Bit N of loadedMask/dirtyMask refers to store N; 1 << storeID is an int shift, so only store
     * ids 0 to 30 get a distinct positive bit.
     */
    private static long            loadedMask;
    private static long            dirtyMask;

    /// </editor-fold>



    /// <editor-fold defaultstate="collapsed" desc="    LOCALISATION">


    // Renvoie la chaine spécifiée
    public static final String getText(int id)
    {
        if(texts == null)
            return null;
        if(id == -1)
            return null;
        // Negative ids other than -1 are read as their low byte, so an id stored as a signed byte
        // (for example -56) maps back to 200.
        if(id < 0)
            id &= 0xFF;

        return texts[id];
    }


    // Renvoie une text dynamique
    public static final String getDynamicText(int id)
    {
        if(id == -1)
            return null;
        
        return dynamicTexts[id];
    }


    // Fixer la valeur d'un texte tronqué à la largeur donnée (terminé par un point)
    public static final void setWrappedText(String v, int id, int width, Font font)
    {
        if(wrappedTexts == null)
            wrappedTexts = new String[24];

        // texte entier
        int length = measureWidth(v, font);
        if(length <= width)
        {
            wrappedTexts[id] = v;
            return;
        }

        // déterminer le nombre de caractères possible
        length = width - charWidth('.', font);
        int textLength = v.length();
        int charCount;
        // Stops at the first prefix whose width reaches the limit; one character fewer is then
        // kept. A width that fits no character gives charCount 0 and substring(0, -1) throws.
        for(charCount = 0; charCount < textLength; charCount++)
            if(substringWidth(v, 0, charCount, font) >= length)
                break;
        
        wrappedTexts[id] = v.substring(0, charCount - 1) + '.';
    }


    // Renvoie un texte tronqué
    public static final String getWrappedText(int id)
    {
        return wrappedTexts[id];
    }


    // Insérer des paramètres dans un texte, formatés à la chaine "%i"
    private static final int fillPlaceholders(StringBuffer buffer, String[] values)
    {
        int paramIndex = 0;
        int paramCount = values.length;

        // Stops one short of the end because a marker needs a following digit; the length is
        // re-read each pass as the buffer grows and shrinks.
        for(int i = 0; i < (buffer.length() - 1); i++)
        {
            if(paramIndex >= paramCount)
                break;

            if(buffer.charAt(i) == '%')
            {
                if(Character.isDigit(buffer.charAt(i + 1)))
                {
                    // déterminer le label de la valeur et son indice
                    int valueIndex = buffer.charAt(i + 1) - '0' - 1;

                    // supprimer le label
                    buffer.deleteCharAt(i);
                    // The second delete removes the digit, which has shifted into position i after
                    // the '%' was removed.
                    buffer.deleteCharAt(i);

                    // Insérer la chaine
                    if(values[valueIndex] != null)
                        buffer.insert(i, values[valueIndex]);

                    // Counted even when the value is null, so a null argument still uses up one
                    // marker; the inserted text is stepped over without being scanned for '%'.
                    paramIndex++;
                }
            }
        }

        return paramIndex;
    }


    // Formater une chaine avec un seul paramètre
    public static final void formatSingle(int id, String value)
    {
        // Formats from the untouched template in activeTexts, so calling it again replaces the
        // earlier result instead of stacking on it.
        formatText(id, new String[] { value });
    }


    // Formater une chaine (remplacer les paramètres dans la chaine d'origine)
    public static final void formatText(int id, String[] values)
    {
        // effectuer le formatage sur la chaine d'origine
        StringBuffer buffer = new StringBuffer(activeTexts[id]);
        fillPlaceholders(buffer, values);

        // mettre cette chaine dans la chaine actuelle
        setText(id, buffer.toString());
    }


    // Récupérer la largeur en pixels d'une chaine de texte
    public static final int getTextWidth(int id, Font font)
    {
        return measureWidth(getText(id), font);
    }


    public static final int measureWidth(String text, Font font)
    {
        return font.stringWidth(text);
    }


    private static int charWidth(char character, Font font)
    {
        return font.charWidth(character);
    }


    public static final int substringWidth(String text, int offset, int len, Font font)
    {
        return font.substringWidth(text, offset, len);
    }


    public static final int getFontHeight(Font font)
    {
        return font.getHeight();
    }


    public static final void setText(int id, String v)
    {
        texts[id] = v;
    }


    public static final void initDynamicTexts(int num)
    {
        dynamicTextIndex = 0;

        dynamicTexts = (num > 0) ? new String[num] : null;
    }


    public static final int addDynamicText(String text)
    {
        if(text == null || text.length() == 0)
            return -1;

        // No bounds check: more calls than the size given to initDynamicTexts throw
        // ArrayIndexOutOfBoundsException.
        dynamicTexts[dynamicTextIndex] = text;
        // Returns the slot just filled; -1 for null or empty text matches the -1 that
        // getDynamicText treats as "no text".
        return dynamicTextIndex++;
    }


    public static void loadLanguage(String language)
    {
        // la langue a-t-elle déjà été chargée ?
        if(currentLanguage != null && currentLanguage.equals(language))
            return;

        // Texts are cleared before reading, so a missing or unreadable file leaves texts null and
        // the copy below throws.
        texts       = null;
        activeTexts = null;

        DataInputStream dis = ResourceManager.openResource("/res/text.lng");
        try
        {
            int  textCount = 0;
            short offset = 0;

            // sauter 2 octets réservés
            dis.readShort();

            // Type de la ressource
            dis.readByte();

            // Lire le nombre de langues et le nombre de textes
            int languagesCount = dis.readUnsignedByte();
            // Text count is read as a signed short, so counts above 32767 would turn negative.
            textCount = dis.readShort();

            // Parcourir toutes les langues jusqu'à ce que l'on trouve celle qui nous intéresse
            boolean found = false;
            for(int i = 0; i < languagesCount; i++)
            {
                // Sauter l'ID
                dis.readByte();

                // Vérifier si on a trouvé le bloc souhaité
                dis.readByte();
                // The file's language order must match languageCodes; a code the file lacks gets
                // its first language, so a file holding a single language serves every code.
                if(language.equals(languageCodes[i]) || i == 0)
                {
                    found = true;

                    // Mémmoriser l'index de la langue
                    languageIndex = i;

                    // lire l'offset du début
                    offset = dis.readShort();
                }
                else
                {
                    // sauter la position du texte
                    dis.read();
                    // Each language entry carries two bytes of offset; for the other languages
                    // they are read and ignored to reach the next entry.
                    dis.read();
                }
            }

            // Si on a trouvé le bloc, le charger
            if(found)
            {
                // The offset is counted from the end of the language table, where the stream
                // stands once every entry has been read.
                if(texts == null)
                    texts = new String[textCount];

                currentLanguage = language;
                
                // Sauter jusqu'au texte correct
                dis.skipBytes(offset);

                // Lire les textes
                for(int j = 0; j < textCount; j++)
                    texts[j] = dis.readUTF();
            }
        }
        catch(Exception e){}
        finally
        {
            // Fermer le flux
            closeQuietly(dis);
        }

        // Copier les textes au bon endroit pour pouvoir paramètrer ensuite
        if(activeTexts == null)
            activeTexts = new String[21];
        
        // Only the first 21 texts keep a clean template copy; formatText must only be used on ids
        // 0 to 20 (13 and 20 are the time and date formats).
        System.arraycopy(texts, 0, activeTexts, 0, 21);
    }


    // Préparer l'affichage d'une date complète
    public static final String getDateText(int time)
    {
        // Récupérer les heures, minutes et secondes de la date
        int hours   = GameEngine.toMinutes(time),
            minutes = GameEngine.toSeconds(time),
            seconds = GameEngine.toCentiseconds(time);

        // Préparer la date pour le paramètrage
        String hoursStr   = (hours < 10) ? '0' + String.valueOf(hours) : String.valueOf(hours),
               minutesStr = (minutes < 10) ? '0' + String.valueOf(minutes) : String.valueOf(minutes),
               secondsStr = (seconds < 10) ? '0' + String.valueOf(seconds) : String.valueOf(seconds);

        // paramètrer
        formatText(20, new String[] { hoursStr, minutesStr, secondsStr });

        // Each number is padded to two digits: 5 h 7 min 9 s gives "05", "07", "09"; the result is
        // stored over text 20 and handed back.
        return getText(20);
    }


    // Préparer l'affichage d'une durée
    public static final String getTimeText(int time)
    {
        // Récupérer les minutes et secondes de la date
        int minutes = GameEngine.toMinutes(time),
            seconds = GameEngine.toSeconds(time);

        // Préparer la date pour le paramètrage
        String minutesStr = (minutes < 10) ? '0' + String.valueOf(minutes) : String.valueOf(minutes),
               secondsStr = (seconds < 10) ? '0' + String.valueOf(seconds) : String.valueOf(seconds);

        // paramètrer
        formatText(13, new String[] { minutesStr, secondsStr });

        return getText(13);
    }

    /// </editor-fold>



    /// <editor-fold defaultstate="collapsed" desc="    IMAGES ET RESSOURCES">


    // Renvoie une image définie par son id
    public static final Image getImage(int id)
    {
        // The first access to a deferred image decodes it and keeps it from then on; getResource
        // still reads again from disk each time for file-backed ids.
        if((flags[id] & 0x40) != 0)
            loadImage(id);

        return (Image)getResource(id);
    }


    // Créer une image depuis un tableau d'octets
    private static final Image createImage(byte[] data)
    {
        Image image = Image.createImage(data, 0, data.length);
        data        = null;

        return image;
    }


    // Charger une image
    private static final void loadImage(int resourceID)
    {
        byte[] imgData = (byte[])getResource(resourceID);
        Image img = createImage(imgData);

        // allouer le flux de l'image
        resources[resourceID] = img;
        flags[resourceID] &= ~0x40;

        // Mémoriser les dimensions de l'image
        widths[resourceID]  = img.getWidth();
        heights[resourceID] = img.getHeight();
    }


    public static final Image getCachedImage(int index)
    {
        // Récupérer l'image si elle fait partie des images extraites depuis un fichier séparé
        if((flags[index] & 0x80) != 0)
            return createImage((byte[])getResource(index));

        // Vérifier si l'image ne doit ne plus être mémorisée
        if(index != lastImageIndex)
        {
            lastImage      = createImage((byte[])getResource(index));
            lastImageIndex = index;
        }

        return lastImage;
    }


    // Récupérer le type d'une ressource
    private static int getResourceType(int resourceID)
    {
        // The 0x80 and 0x40 bits are masked off, leaving types such as 1 (image), 2/9 (bytes), 3
        // (shorts), 4 (ints), 7, 8.
        return flags[resourceID] & 0x3F;
    }


    // Renvoie les données d'une ressource encodées en octets
    public static final byte[] getBytes(int resourceID)
    {
        return (byte[])getResource(resourceID);
    }


    // Renvoie les données d'une ressource encodées en octets
    private static byte[] getByteData(int resourceID)
    {
        return (byte[])getResource(resourceID);
    }


    // Renvoie les données d'une ressource encodées en tableau de valeurs 16-bits
    public static final short[] getShortArray(int resourceID)
    {
        return (short[])getResource(resourceID);
    }


    // Renvoie les données d'une ressource encodées en tableau de valeurs 32-bits
    public static final int[] getIntArray(int resourceID)
    {
        return (int[])getResource(resourceID);
    }


    // Charger une ressource
    private static Object getResource(int resourceIndex)
    {
        Object data = resources[resourceIndex];

        // File-backed resources are read on demand and the slot is emptied again right after, so
        // the caller owns the only reference.
        if((flags[resourceIndex] & 0x80) != 0)
        {
            // Depuis un fichier séparé
            String fileName = "/res/r" + resourceIndex + ".bin";

            // Charger la ressource depuis ce fichier
            loadResourceAt(fileName, resourceIndex);

            data = resources[resourceIndex];
            resources[resourceIndex] = null;
        }

        return data;
    }


    // Libérer une ressource de la mémoire
    public static final void releaseResource(int resourceID)
    {
        resources[resourceID] = null;
        // Explicit collection so the freed memory is available before the next load on small
        // heaps.
        System.gc();
    }


    // Renvoyer les dimensions d'une ressource
    public static final int getImageWidth(int resourceID)
    {
        if((flags[resourceID] & 0x40) != 0)
            loadImage(resourceID);

        return widths[resourceID];
    }


    // Renvoyer les dimensions d'une ressource
    public static final int getImageHeight(int resourceID)
    {
        if((flags[resourceID] & 0x40) != 0)
            loadImage(resourceID);

        return heights[resourceID];
    }


    // Charger les ressources
    public static final void loadResources()
    {
        DataInputStream dis = openResource("/res/res.bin");

        try
        {
            // Allouer de l'espace pour les ressources
            resourceCount   = dis.readShort();
            // Sixteen spare slots past the packed count give room for extra ids, used by flags,
            // widths, heights and resources alike.
            resourceCapacity = resourceCount + 16;
            flags = new byte[resourceCapacity];

            // allouer de l'espace pour mémoriser les dimensions des images
            widths  = new int[resourceCapacity];
            heights = new int[resourceCapacity];
            resources = new Object[resourceCapacity];

            // Commencer à charger (mettre à 0 l'avancement du chargement)
            Feedback.showProgress();
            // loadIndex is public and counts resources read so far; it is both the slot written
            // and the value passed to progress reporting.
            loadIndex = 0;

            // Lire les ressources avec leurs flags (un seul byte)
            for(int i = 0; i < resourceCount; i++)
            {
                byte flag = dis.readByte();

                // extraire la ressource
                readResource(dis, loadIndex, flag);

                // Mettre à jour la progression du chargement
                loadIndex++;
                Feedback.onResourceLoaded(loadIndex);
            }
        }
        catch(OutOfMemoryError error){}
        catch(Exception e){}

        finally
        {
            closeQuietly(dis);
        }

        System.gc();

        Feedback.advanceStage();
    }


    // Charger une ressource depuis une position donnée
    private static final void loadResourceAt(String fileName, int resourceID)
    {
        DataInputStream dis = openResource(fileName);
        
        try
        {
            // Lire la ressource avec son flag (un seul byte)
            byte flag = dis.readByte();
            readResource(dis, resourceID, flag);
        }
        catch(Exception e){}

        finally
        {
            closeQuietly(dis);
        }
    }


    // Charger une ressource depuis un flux valide
    private static final void readResource(DataInputStream dis,
                                           int resourceID,
                                           byte flag)
                                           throws IOException
    {
        int imgWidth  = 0,
            imgHeight = 0;

        // Lire la ressource si elle doit être en même temps que le programme
        if((flag & 0x80) == 0)
        {
            // image
            if(flag == 1)
            {
                // Allouer de l'espace pour l'image
                byte[] imgData = new byte[dis.readUnsignedShort()];

                // Lire l'image
                readFully(dis, imgData);

                // Extraire l'image
                Image img = createImage(imgData);
                imgData    = null;

                // Mémoriser les dimensions de l'image
                imgWidth  = img.getWidth();
                imgHeight = img.getHeight();

                // allouer le flux de l'image
                resources[resourceID] = img;
            }


            // tableau d'octets
            if(flag == 2 || flag == 9)
            {
                // Allouer de l'espace pour les données
                imgWidth             = dis.readUnsignedShort();
                imgHeight            = dis.readUnsignedShort();
                // Sizes are read as two unsigned 16-bit numbers whose product is the element
                // count, for example 40 x 30 gives 1200 bytes; width and height also serve
                // getPixel.
                byte[] resourceData = new byte[imgWidth * imgHeight];

                // Lire les données
                readFully(dis, resourceData);

                resources[resourceID] = resourceData;
            }


            // tableau de valeurs 16-bits
            if(flag == 3)
            {
                // allouer de l'espace pour le tableau des données 16-bits
                imgWidth  = dis.readUnsignedShort();
                imgHeight = dis.readUnsignedShort();
                short[] data = new short[imgWidth * imgHeight];

                // lire le tableau en totalité
                readShortArray(dis, data);

                resources[resourceID] = data;
            }


            // tableau de valeurs 32-bits
            if(flag == 4)
            {
                // allouer de l'espace pour le tableau des données 32-bits
                imgWidth  = dis.readUnsignedShort();
                imgHeight = dis.readUnsignedShort();
                int[] data = new int[imgWidth * imgHeight];

                // lire le tableau en totalité
                readIntArray(dis, data);

                resources[resourceID] = data;
            }
            
            
            // données du jeu
            if(flag == 7)
            {
                // palette de couleurs du jeu
                byte[][] palette = new byte[dis.readUnsignedByte()][4];
                
                for(int i = 0; i < palette.length; i++)
                    readFully(dis, palette[i]);
                
                // Type 7 stores no resource itself: it fills the engine palette (4 bytes per
                // entry) and Feedback's tables in this fixed order.
                GameEngine.spriteTable = palette;
                
                
                
                // table des codes
                int paramCount = dis.readUnsignedByte();
                byte[] values = new byte[paramCount];

                readFully(dis, values);
                Feedback.itemIds = values;


                // table des paires
                int pairCount = dis.readUnsignedByte();
                byte[][] pairs  = new byte[pairCount][2];

                for(int i = 0; i < pairCount; i++)
                    readFully(dis, pairs[i]);

                Feedback.typeTable = pairs;


                // table des noeuds
                byte nodeCount = dis.readByte();
                byte[][] nodes = new byte[nodeCount][5];

                for(int i = 0; i < nodeCount; i++)
                    readFully(dis, nodes[i]);

                Feedback.screenInfo = nodes;


                // transitions de chaque noeud
                byte[][][] transitions = new byte[nodeCount][][];
                
                for(int i = 0; i < nodeCount; i++)
                {
                    // nombre de transitions pour ce noeud
                    int count = dis.readByte();
                    
                    // les allouer
                    transitions[i] = new byte[count][7];
                    
                    // les lire immédiatement
                    for(int j = 0; j < count; j++)
                        readFully(dis, transitions[i][j]);
                }

                Feedback.screenItems = transitions;
            }
            
            
            // image mise en cache
            if(flag == 8)
            {
                // extraire le corps de l'image
                byte[] imgData = new byte[dis.readUnsignedShort()];
                readFully(dis, imgData);

                // Extraire l'image en mémoire si elle n'a pas encore été créée
                if(lastImage == null && (flags[resourceID] & 0x80) == 0)
                {
                    lastImage      = createImage(imgData);
                    cachedWidth    = lastImage.getWidth();
                    cachedHeight   = lastImage.getHeight();
                    lastImageIndex = resourceID;
                }

                // Mémoriser l'image créée
                imgWidth  = cachedWidth;
                imgHeight = cachedHeight;
                resources[resourceID] = imgData;
            }
        }

        // A flag already set (from res.bin for a file-backed id) is kept when the file is read
        // later, so the 0x80 bit survives reloads.
        if(flags[resourceID] == 0)
            flags[resourceID] = flag;

        widths[resourceID]  = imgWidth;
        heights[resourceID] = imgHeight;
    }

    public static final int readBigEndianShort(byte[] data, int offset)
    {
        // The high byte keeps its sign and the low byte is masked: bytes 0xFF 0xFE give -2.
        return ((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }

    
    // Lire l'intégralité du corps du flux dans le tableau donné
    private static int readFully(DataInputStream dis, byte[] data) throws IOException 
    {
        return readBytesRange(dis, data, 0, data.length);
    }
  
  
    private static int readBytesRange(DataInputStream dis, byte[] b, int offset, int length) throws IOException 
    {
        int  n = 0;
        do 
        {
            // Reads up to length - offset, which is only correct when the starting offset is 0, as
            // readFully always passes.
            int count = dis.read(b, offset, length - offset);
            // End of stream stops early; the caller gets the byte count but the callers here do
            // not check it, so the tail stays zero.
            if (count < 0)
                break;
            offset += count;
        } while ((offset - n) < length);
            
        return offset - n;
    }
    

    // Lire un tableau de int's
    public static final void readIntArray(DataInputStream dis, int[] data) throws IOException
    {
        int length = data.length;
        for(int i = 0; i < length; i++)
            data[i] = dis.readInt();
    }


    // Lire un tableau de shorts
    private static void readShortArray(DataInputStream dis, short[] data) throws IOException
    {
        int length = data.length;
        for(int i = 0; i < length; i++)
            data[i] = dis.readShort();
    }


    // Ouvrir un flux de données depuis un fichier 
    private static DataInputStream openResource(String name)
    {
        // Looks the name up through String's class; the path must start with '/' to count from the
        // jar root.
        InputStream is = name.getClass().getResourceAsStream(name);
        return new DataInputStream(is);
    }

    
    // Extraire un pixel d'une ressource
    public static final int getPixel(int resourceID, int y, int x)
    {
        switch(getResourceType(resourceID))
        {
            case 2:
                // Pixels are stored row by row, so cell (y, x) is at y * width + x; with width 40,
                // (2, 3) is index 83.
                return getBytes(resourceID)[(y * getImageWidth(resourceID)) + x];

            case 3:
                return getShortArray(resourceID)[(y * getImageWidth(resourceID)) + x];

            case 4:
                return getIntArray(resourceID)[(y * getImageWidth(resourceID)) + x];

            case 9:
                // Type 9 returns bytes unsigned (0 to 255), while type 2 returns them signed.
                return getByteData(resourceID)[(y * getImageWidth(resourceID)) + x] & 0xFF;

            default:
                return 0;
        }
    }


    // Extraire la valeur d'une ressource à un index donné
    public static final int getValueAt(int resourceID, int index)
    {
        switch(getResourceType(resourceID))
        {
            case 2:
                return getBytes(resourceID)[index];

            case 3:
                return getShortArray(resourceID)[index];

            case 4:
                return getIntArray(resourceID)[index];

            case 9:
                return getByteData(resourceID)[index] & 0xFF;

            default:
                return 0;
        }
    }


    // Extraire la valeur non signée d'une ressource à un index donné
    public static final int getUnsignedValue(int resourceID, int index)
    {
        switch(getResourceType(resourceID))
        {
            case 2:
                return getBytes(resourceID)[index] & 0xFF;

            case 3:
                return getShortArray(resourceID)[index] & 0xFFFF;

            case 9:
                return getByteData(resourceID)[index] & 0xFF;

            default:
                return 0;
        }
    }


    // Convertir un tableau en flux encapsulé
    public static final DataInputStream toDataStream(byte[] data)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new DataInputStream(in);
    }


    // Fermer un flux de données sans se préoccuper d'une exception
    public static final void closeQuietly(InputStream stream)
    {
        try
        {
            stream.close();
        }

        catch(Exception e){}
    }


    // Fermer un flux de données sans se préoccuper d'une exception
    public static final void closeOutputQuietly(OutputStream stream)
    {
        try
        {
            stream.close();
        }

        catch(Exception e){}
    }

    /// </editor-fold>



    /// <editor-fold defaultstate="collapsed" desc="    NVS">

    // Fixer les noms des stores
    public static final void setStoreNames(String[] storeNames)
    {
        ResourceManager.storeNames = storeNames;
        
        // Store data is cleared to match the new names, but the loaded and dirty bits are kept, so
        // this should run before any store is used.
        storeData = new byte[ResourceManager.storeNames.length][];
    }
    

    // Dire au système qu'un bloc a été modifié
    public static final void markDirty(int storeID)
    {
        dirtyMask |= 1 << storeID;
    }


    // Récupérer le dernier code d'erreur
    public static final int takeLastError()
    {
        int error = lastStoreError;
        lastStoreError = 0;

        return error;
    }


    // Renvoyer une donnée de la NVS
    public static final byte[] getStoreData(int storeID, boolean markDirty)
    {
        // Vérifier si le bloc a déjà été chargé
        int bit = 1 << storeID;

        // A failed read leaves the loaded bit unset, so the next call tries the record store
        // again.
        if((loadedMask & bit) == 0L)
        {
            // Charger depuis la NVS
            storeData[storeID] = readRecord(storeNames[storeID]);

            // The error code stays set for takeLastError; a missing store gives code 1 and null
            // data.
            if(lastStoreError == 0)
                loadedMask |= bit;
        }

        // Modifier la donnée ?
        if(markDirty)
            markDirty(storeID);

        return storeData[storeID];
    }


    // Lire une donnée comme un tableau de int
    public static final int[] getStoreInts(int storeID)
    {
        int[] data = null;

        // extraire le tableau de bytes
        byte[] bytes = getStoreData(storeID, false);

        if(lastStoreError == 0)
        {
            // Convertir le tableau en un tableau de ints
            DataInputStream dis = toDataStream(bytes);
            // Four bytes per int; trailing bytes that do not make a full int are dropped.
            data = new int[bytes.length >> 2];

            try
            {
                // Lire le tableau
                readIntArray(dis, data);
            }

            catch(Exception e){}

            finally
            {
                closeQuietly(dis);
            }

            // Ne plus nécessiter les données converties, elles seront refaites
            // à partir de ce tableau lors de la sauvegarde
            storeData[storeID] = null;
            // The loaded bit goes too, so the next read loads the store again.
            loadedMask &= ~(1 << storeID);
        }

        return data;
    }


    // fixer les données d'un store
    public static final void setStoreData(int storeID, byte[] data)
    {
        int bit = 1 << storeID;
        
        // Vérifier si les données sont réellement différentes (bools a false par défaut)
        boolean modified = false;
        
        if(storeData[storeID] == null && data != null)
            modified = true;
        
        if(storeData[storeID] != null && data == null)
            modified = true;
        
        if(storeData[storeID] != null && data != null && storeData[storeID].length != data.length)
            modified = true;
        
        // Same length: compares byte by byte so an unchanged write leaves the store clean and
        // costs no record store write.
        if(!modified && storeData[storeID] != null && data != null && storeData[storeID].length == data.length)
        {
            for(int i = 0; i < data.length; i++)
            {
                if(storeData[storeID][i] != data[i])
                {
                    modified = true;
                    break;
                }
            }
        }
        
        // mémoriser le bloc
        storeData[storeID] = data;

        // dire que le bloc a été modifié si nécessaire
        if(modified)
            dirtyMask |= bit;
        
        // dire que ce bloc a été lu
        loadedMask |= bit;
    }


    // fixer la valeur d'un store de type int
    public static final void setStoreInts(int storeID, int[] data)
    {
        byte[] buffer = intsToBytes(data);
        setStoreData(storeID, buffer);
    }


    // Convertir un tableau de int en octets
    private static byte[] intsToBytes(int[] array)
    {
        int length = array.length;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(length << 2);
        DataOutputStream dos  = new DataOutputStream(bo);

        try
        {
            for(int i = 0; i < length; i++)
                dos.writeInt(array[i]);
        }

        catch(Exception e){}

        finally
        {
            closeOutputQuietly(dos);
        }

        return bo.toByteArray();
    }


    // Sauvegarder le contenu d'un bloc
    public static final void saveStore(int storeID)
    {
        int bit = 1 << storeID;

        // Only stores both read or set and then changed get written; the dirty bit stays set on
        // failure so a later save retries.
        if((dirtyMask & loadedMask & bit) != 0L)
        {
            writeRecord(storeNames[storeID], storeData[storeID]);

            // le bloc a été sauvegardé
            if(lastStoreError == 0)
                dirtyMask &= ~bit;
        }
    }


    // Sauvegarder un enregistrement si nécessaire
    private static final void writeRecord(String name, byte[] data)
    {
        // effacer le code d'erreur actuel
        lastStoreError = 0;

        RecordStore store = null;

        // rien à écrire
        if(data == null)
            return;

        try
        {
            // ouvrir la NVS
            store = RecordStore.openRecordStore(name, true);

            // le store peut être vide (et donc aucun enregistrement)
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);

            else
            {
                // parvenir à trouver l'enregistrement souhaité
                RecordEnumeration e = store.enumerateRecords(null, null, false);
                // Each store holds a single record; the first id found is rewritten rather than
                // adding a new one.
                int recordID = e.nextRecordId();
                e.destroy();

                // mettre à jour le record
                store.setRecord(recordID, data, 0, data.length);
            }
        }

        // LA NVS EST REMPLIE
        catch(RecordStoreFullException exception)
        {
            // Codes: 1 = store or record missing, 2 = store full, 3 = any other failure; 0 means
            // success.
            lastStoreError = 2;
        }

        // UNE ERREUR S'EST PRODUITE
        catch(Exception e)
        {
            lastStoreError = 3;
        }

        // TOUJOURS fermer la NVS
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }

                catch(Exception e){}
            }
        }
    }


    // Recevoir les données d'un store de la NVS
    private static final byte[] readRecord(String name)
    {
        // Effacer le dernier code d'erreur
        lastStoreError = 0;

        // Extraire le contenu de la NVS via son nom
        RecordStore store = null;

        byte[] storeData = null;

        try
        {
            // Ouvrir la NVS
            store = RecordStore.openRecordStore(name, false);

            // Vérifier si le store contient des données
            if(store.getNumRecords() == 0)
                lastStoreError = 1;
            else
                storeData = store.getRecord(1);
        }

        // IMPOSSIBLE DE TROUVER LE STORE
        catch(RecordStoreNotFoundException exception)
        {
            lastStoreError = 1;
        }

        // MANQUE D'ESPACE
        catch(RecordStoreFullException exception)
        {
            lastStoreError = 2;
        }

        // AUTRE ERREUR
        catch(Exception exception)
        {
            lastStoreError = 3;
        }

        // Fermer la NVS
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }

                catch(Exception e){}
            }
        }

        // Renvoyer les données
        return storeData;
    }


    // Effacer les données d'un block de la NVS
    private static final void deleteStore(String name)
    {
        // répéter la suppression jusqu'à ce que le store n'existe plus
        while(true)
        {
            try
            {
                // Fails silently if the store is open elsewhere; the loop then retries, and never
                // ends while the store still exists.
                RecordStore.deleteRecordStore(name);
            }

            catch(Exception exception){}

            RecordStore store = null;

            try
            {
                // tenter d'ouvrir le block pour vérifier si il a bien été supprimé
                store = RecordStore.openRecordStore(name, false);
            }

            // block correctement supprimé
            catch(RecordStoreNotFoundException exception)
            {
                // Only "not found" proves the store is gone; any other outcome deletes and checks
                // again.
                break;
            }

            // faudra réessayer
            catch(Exception exception){}

            // fermer le block s'il a pu être ouvert
            finally
            {
                if(store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }

                    catch(Exception exception){}
                }
            }
        }
    }


    // Sauvegarder tous les stores simultanément
    public static final void saveAllStores()
    {
        int numStores = storeNames.length;

        for(int i = 0; i < numStores; i++)
            saveStore(i);
    }


    // Supprimer définitivement le contenu d'un block RMS
    public static final void clearStore(int storeID)
    {
        // Pas besoin de vérifier les stores non-lues, juste les vider
        deleteStore(storeNames[storeID]);

        // les données ne sont plus valides
        storeData[storeID] = null;

        // effacer les flags afin de ne pas relire des données périmées lors d'une prochaine lecture
        int bit = 1 << storeID;

        // Both bits are cleared so the next read goes back to the (now empty) record store and
        // nothing stale is saved.
        dirtyMask  &= ~bit;
        loadedMask &= ~bit;
    }


    // Supprimer définitivement le contenu de tous les block
    public static final void clearAllStores()
    {
        int numStores = storeNames.length;

        for(int i = 0; i < numStores; i++)
            clearStore(i);
    }

    /// </editor-fold>

}
