/*
 * A stamp pack with its type, name, icon and archive paths, price, start and end times, and its
 * stamps. Every field is nullable.
 */
package jp.ixsavel.model.api;

import java.util.List;

public class PackDto {
    public Integer packId;
    public Integer type;
    public String name;
    public String iconPath;
    public String iconGrayPath;
    public String zipPath;
    public Integer price;
    public Long start;
    public Long end;
    public String base;
    public List<StampDto> stamps;
}
