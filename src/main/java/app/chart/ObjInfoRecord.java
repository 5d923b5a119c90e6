package app.chart;

import app.render.BaseRecord;
import app.render.ByteReader;
import app.render.ContentStream;
import app.render.ObjectTable;
import app.render.PdfContentWriter;
import app.render.StreamUtil;

public final class ObjInfoRecord extends BaseRecord
{
   public ObjInfoRecord(ByteReader inputStream) {
      super(0x6);

      this.typeFlags = inputStream.readShort() & 0xFFFF;
      this.format = inputStream.readShort() & 0xFFFF;

      if (StreamUtil.hasAvailable(inputStream, 2)) {
         this.level = inputStream.readShort() & 0xFFFF & 0xf;
      }
   }

   public ObjInfoRecord() {
      super(0x6);
   }

   public int typeFlags;
   public int format = 0;
   public int level;

   private static final String RECORD_NAME = "\u0003ObjInfo";

   public static ObjInfoRecord read(ObjectTable cfbData) {
      if (cfbData.indexOf(RECORD_NAME) < 0) {
         return null;
      }

      ContentStream dataStream = cfbData.getStream(RECORD_NAME);
      if (dataStream.length() == 0) {
         return null;
      }
      return new ObjInfoRecord(new ByteReader(dataStream));
   }

   @Override
   public final void writeTo(PdfContentWriter outputBuffer) {
      outputBuffer.writeShortLE((short) typeFlags);
      outputBuffer.writeShortLE((short) format);
      outputBuffer.writeShortLE((short) level);
   }

   public static ObjInfoRecord createDefault() {
      ObjInfoRecord objInfo = new ObjInfoRecord();
      objInfo.typeFlags = 4608;
      objInfo.level = 4;
      objInfo.format = 3;
      return objInfo;
   }

   @Override
   public final String getName() {
      return RECORD_NAME;
   }
}
