// Stand-in for the IronSource SDK's IronSourceSegment: keeps the user segment as set; null means not set.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment {
    private String segmentName;
    private Integer age;
    private String gender;
    private Boolean isPaying;
    private Double iapTotal;
    private Long userCreationDate;
    private final Map<String, String> custom = new HashMap<>();

    public void setSegmentName(String segmentName) { this.segmentName = segmentName; }
    public void setAge(int age) { this.age = age; }
    public void setGender(String gender) { this.gender = gender; }
    public void setIsPaying(boolean isPaying) { this.isPaying = isPaying; }
    public void setIAPTotal(double iapTotal) { this.iapTotal = iapTotal; }
    public void setUserCreationDate(long userCreationDate) { this.userCreationDate = userCreationDate; }
    public void setCustom(String key, String value) { custom.put(key, value); }

    public String getSegmentName() { return segmentName; }
    public Integer getAge() { return age; }
    public String getGender() { return gender; }
    public Boolean getIsPaying() { return isPaying; }
    public Double getIAPTotal() { return iapTotal; }
    public Long getUserCreationDate() { return userCreationDate; }
    public Map<String, String> getCustom() { return custom; }
}
