/**
 * Plain data holder; cursor starts at -1 and the other fields at their defaults.
 */
public final class Record
{
    byte kind;
    int count;
    short[] indexes;
    byte[] data;
    long timestamp;
    short cursor = -1;
}
