/*
 * Encoding built on CharMapEncoding with one static map that sends a set of Unicode code points to
 * codes in the 0xF080 to 0xF09F range. Every instance is constructed with that same map.
 */
package app.render;

public final class WinAnsiEncoding extends CharMapEncoding {
    public static IndexMap codeMap;

    static {
        // Filled once at class load with 27 pairs. The codes 0xF081, 0xF08D, 0xF08F, 0xF090 and
        // 0xF09D get no entry, so no source character maps to those byte values here.
        codeMap = new IndexMap();
        
        // Unicode characters of the Windows-1252 range 0x80-0x9F, mapped to 0xF000 plus their byte value
        codeMap.put(0x20ac, 0xf080, true); 
        codeMap.put(0x201a, 0xf082, true); 
        codeMap.put(0x0192, 0xf083, true); 
        codeMap.put(0x201e, 0xf084, true); 
        codeMap.put(0x2026, 0xf085, true); 
        codeMap.put(0x2020, 0xf086, true); 
        codeMap.put(0x2021, 0xf087, true); 
        codeMap.put(0x02c6, 0xf088, true); 
        codeMap.put(0x2030, 0xf089, true); 
        codeMap.put(0x0160, 0xf08a, true); 
        codeMap.put(0x2039, 0xf08b, true); 
        codeMap.put(0x0152, 0xf08c, true); 
        codeMap.put(0x017d, 0xf08e, true); 
        codeMap.put(0x2018, 0xf091, true); 
        codeMap.put(0x2019, 0xf092, true); 
        codeMap.put(0x201c, 0xf093, true); 
        codeMap.put(0x201d, 0xf094, true); 
        codeMap.put(0x2022, 0xf095, true); 
        codeMap.put(0x2013, 0xf096, true); 
        codeMap.put(0x2014, 0xf097, true); 
        codeMap.put(0x02dc, 0xf098, true); 
        codeMap.put(0x2122, 0xf099, true); 
        codeMap.put(0x0161, 0xf09a, true); 
        codeMap.put(0x203a, 0xf09b, true); 
        codeMap.put(0x0153, 0xf09c, true); 
        codeMap.put(0x017e, 0xf09e, true); 
        codeMap.put(0x0178, 0xf09f, true); 
    }

    public WinAnsiEncoding() {
        super(codeMap);
    }
}
