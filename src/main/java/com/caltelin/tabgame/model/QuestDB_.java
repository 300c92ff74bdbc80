package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;
import com.caltelin.tabgame.enums.VotingType;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

/**
 * Metadata ObjectBox needs for QuestDB: entity id and name, properties, id getter and cursor
 * factory.
 */
public final class QuestDB_ implements EntityInfo<QuestDB> {

    public static final String __DB_NAME = "QuestDB";

    /**
     * The entity id and property ids must match the store's model. Changing them makes stored data
     * map to the wrong entity or property.
     */
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "QuestDB";

    public static final Class<QuestDB> __ENTITY_CLASS = QuestDB.class;

    public static final CursorFactory<QuestDB> __CURSOR_FACTORY = new QuestDBCursor.Factory();
    @Internal
    static final QuestDBIdGetter __ID_GETTER = new QuestDBIdGetter();

    /**
     * The arguments are position in __ALL_PROPERTIES, property id, type, name, an is-id flag and
     * the database name. The cursor's __ID_ constants use the second argument.
     */
    public final static io.objectbox.Property questId = new io.objectbox.Property(0, 1, long.class, "questId", true, "questId");

    public final static io.objectbox.Property name = new io.objectbox.Property(1, 2, String.class, "name");
    public final static io.objectbox.Property description = new io.objectbox.Property(2, 3, String.class, "description");
    public final static io.objectbox.Property task = new io.objectbox.Property(3, 4, String.class, "task");

    /**
     * Converted properties declare the stored type (int or String) along with the converter and
     * entity type. Queries therefore compare against the stored form.
     */
    public final static io.objectbox.Property lsgType = new io.objectbox.Property(4, 5, int.class, "lsgType", false, "lsgType", QuestType.QuestTypeConverter.class, QuestType.class);
    public final static io.objectbox.Property isVotable = new io.objectbox.Property(5, 6, Boolean.class, "isVotable");
    public final static io.objectbox.Property maxVotes = new io.objectbox.Property(6, 7, Integer.class, "maxVotes");
    public final static io.objectbox.Property exactVotes = new io.objectbox.Property(7, 8, Boolean.class, "exactVotes");

    public final static io.objectbox.Property votingType = new io.objectbox.Property(8, 9, int.class, "votingType", false, "votingType", VotingType.VotingTypeConverter.class, VotingType.class);
    public final static io.objectbox.Property solutions = new io.objectbox.Property(9, 10, String.class, "solutions", false, "solutions", StringListConverter.class, ArrayList.class);
    public final static io.objectbox.Property solutionsCorrect = new io.objectbox.Property(10, 11, String.class, "solutionsCorrect", false, "solutionsCorrect", StringListConverter.class, ArrayList.class);
    public final static io.objectbox.Property descriptionPictures = new io.objectbox.Property(11, 12, String.class, "descriptionPictures", false, "descriptionPictures", StringListConverter.class, ArrayList.class);
    public final static io.objectbox.Property taskPictures = new io.objectbox.Property(12, 13, String.class, "taskPictures", false, "taskPictures", StringListConverter.class, ArrayList.class);
    public final static io.objectbox.Property afterAnswerRight = new io.objectbox.Property(13, 14, String.class, "afterAnswerRight");
    public final static io.objectbox.Property afterAnswerWrong = new io.objectbox.Property(14, 15, String.class, "afterAnswerWrong");
    public final static io.objectbox.Property arSolutionId = new io.objectbox.Property(15, 16, String.class, "arSolutionId");


    /**
     * The order must follow the first constructor argument, 0 to 15.
     */
    public final static io.objectbox.Property[] __ALL_PROPERTIES = {
        questId,
        name,
        description,
        task,
        lsgType,
        isVotable,
        maxVotes,
        exactVotes,
        votingType,
        solutions,
        solutionsCorrect,
        descriptionPictures,
        taskPictures,
        afterAnswerRight,
        afterAnswerWrong,
        arSolutionId
    };

    public final static io.objectbox.Property __ID_PROPERTY = questId;

    public final static QuestDB_ __INSTANCE = new QuestDB_();

    @Override
    public Class<QuestDB> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public CursorFactory<QuestDB> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<QuestDB> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Supplies questId as the entity id for QuestDBCursor.getId.
     */
    @Internal
    static final class QuestDBIdGetter implements IdGetter<QuestDB> {
        @Override
        public long getId(QuestDB object) {
            return object.getQuestId();
        }
    }
}
