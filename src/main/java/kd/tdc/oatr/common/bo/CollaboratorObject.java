/*
 * Immutable pairing of a collaborator, given by id and number, with one review object that
 * collaborator may see. All four values are set once in the constructor and are only read
 * afterwards.
 */
package kd.tdc.oatr.common.bo;

/**
 * 协作人与其可见的评估对象
 */
public class CollaboratorObject {

    private final Long collaboratorId;

    private final String collaboratorNumber;

    private final Long reviewObjectId;

    private final String reviewObjectNumber;

    /**
     * Values are stored as given, and none is checked for null.
     */
    public CollaboratorObject(Long collaboratorId, String collaboratorNumber, Long reviewObjectId, String reviewObjectNumber) {
        this.collaboratorId = collaboratorId;
        this.collaboratorNumber = collaboratorNumber;
        this.reviewObjectId = reviewObjectId;
        this.reviewObjectNumber = reviewObjectNumber;
    }

    public Long getCollaboratorId() {
        return collaboratorId;
    }

    public String getCollaboratorNumber() {
        return collaboratorNumber;
    }

    public Long getReviewObjectId() {
        return reviewObjectId;
    }

    public String getReviewObjectNumber() {
        return reviewObjectNumber;
    }
}
