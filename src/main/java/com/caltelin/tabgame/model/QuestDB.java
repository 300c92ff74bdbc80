/*
 * Persistent quest record stored through ObjectBox. The entity annotation and per-field converters
 * map the enum fields to integers and the four string lists to single string columns. Callers
 * build a quest by setting scalar fields and appending to the lists through the add methods, which
 * change the same list objects the getters return. The two after-answer texts read back as an
 * empty string even when a null was stored, while the other strings and boxed flags may come back
 * null.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;
import com.caltelin.tabgame.enums.VotingType;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.ArrayList;

@Entity
public class QuestDB {

    private static final String LOG_TAG = QuestDB.class.getName();

    /**
     * Assignable means the id set here is used as the stored key; the cursor's put writes back
     * whatever id the store returns.
     */
    @Id(assignable = true)
    private long questId;
    private String name;
    private String description;
    private String task;

    /**
     * Stored as the enum's integer id through QuestTypeConverter; a stored number with no matching
     * type makes reading throw.
     */
    @Convert(converter = QuestType.QuestTypeConverter.class, dbType = Integer.class)
    private QuestType lsgType;

    /**
     * Boxed, so an unset value is skipped by the cursor instead of being written as false.
     */
    private Boolean isVotable;
    /**
     * Defaults differ: maxVotes and exactVotes start at 0 and false, while isVotable starts as
     * null.
     */
    private Integer maxVotes = 0;
    private Boolean exactVotes = false;

    @Convert(converter = VotingType.VotingTypeConverter.class, dbType = Integer.class)
    private VotingType votingType;

    /**
     * Each list is kept as one string column via StringListConverter, and starts empty so the add
     * methods can append at once.
     */
    @Convert(converter = StringListConverter.class, dbType = String.class)
    private ArrayList<String> solutions = new ArrayList<>();

    @Convert(converter = StringListConverter.class, dbType = String.class)
    private ArrayList<String> solutionsCorrect = new ArrayList<>();

    @Convert(converter = StringListConverter.class, dbType = String.class)
    private ArrayList<String> descriptionPictures = new ArrayList<>();

    @Convert(converter = StringListConverter.class, dbType = String.class)
    private ArrayList<String> taskPictures = new ArrayList<>();

    private String afterAnswerRight = "";
    private String afterAnswerWrong = "";

    private String arSolutionId = "";

    public Long getQuestId() {
        return questId;
    }

    public void setQuestId(Long questId) {
        this.questId = questId;
    }

    /**
     * Appends to the list that getSolutions returns, so a list obtained earlier also sees the new
     * entry.
     */
    public void addLsg(String lsg) {
        solutions.add(lsg);
    }

    public void addCorrectLsg(String lsg) {
        solutionsCorrect.add(lsg);
    }

    public ArrayList<String> getSolutions() {
        return solutions;
    }

    public ArrayList<String> getSolutionsCorrect() {
        return solutionsCorrect;
    }

    public void addTaskPicture(String filename) {
        taskPictures.add(filename);
    }

    public void addDescriptionPicture(String filename) {
        descriptionPictures.add(filename);
    }

    public ArrayList<String> getDescriptionPictures() {
        return descriptionPictures;
    }

    public ArrayList<String> getTaskPictures() {
        return taskPictures;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public QuestType getLsgType() {
        return lsgType;
    }

    public void setLsgType(QuestType lsgType) {
        this.lsgType = lsgType;
    }

    public Boolean isVotable() {
        return isVotable;
    }

    public void setIsVotable(Boolean isVotable) {
        this.isVotable = isVotable;
    }

    public Integer getMaxVotes() {
        return maxVotes;
    }

    public void setMaxVotes(Integer maxVotes) {
        this.maxVotes = maxVotes;
    }

    public Boolean getExactVotes() {
        return exactVotes;
    }

    public void setExactVotes(Boolean exactVotes) {
        this.exactVotes = exactVotes;
    }

    public VotingType getVotingType() {
        return votingType;
    }

    public void setVotingType(VotingType votingType) {
        this.votingType = votingType;
    }

    /**
     * Maps a null field to "", so callers and the cursor's put never get null from here.
     */
    public String getAfterAnswerRight() {
        return afterAnswerRight == null ? "" : afterAnswerRight;
    }

    public void setAfterAnswerRight(String afterAnswerRight) {
        this.afterAnswerRight = afterAnswerRight;
    }

    public String getAfterAnswerWrong() {
        return afterAnswerWrong == null ? "" : afterAnswerWrong;
    }

    public void setAfterAnswerWrong(String afterAnswerWrong) {
        this.afterAnswerWrong = afterAnswerWrong;
    }

    public String getArSolutionId() {
        return arSolutionId;
    }

    public void setArSolutionId(String arSolutionId) {
        this.arSolutionId = arSolutionId;
    }
}
